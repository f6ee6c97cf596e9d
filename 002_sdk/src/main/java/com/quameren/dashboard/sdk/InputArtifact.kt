/*
 * Bundles an input file's name, media type and text content.
 */
package com.quameren.dashboard.sdk

data class InputArtifact(val fileName: String, val mediaType: String, val content: String)
