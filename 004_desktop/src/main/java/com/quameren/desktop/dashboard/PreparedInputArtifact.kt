/*
 * Carries content to write at a target path, with its media type and the related binding key
 * pairs.
 */
package com.quameren.desktop.dashboard

data class PreparedInputArtifact(
    val targetPath: String,
    val mediaType: String,
    val content: String,
    val bindingKeys: Set<Pair<String, String>>,
)
