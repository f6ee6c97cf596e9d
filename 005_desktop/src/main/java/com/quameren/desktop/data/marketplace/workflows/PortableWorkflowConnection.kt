/*
 * Serializable link from one named endpoint and port to another, all stored as plain strings.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
data class PortableWorkflowConnection(
    val from: String,
    val fromPort: String,
    val to: String,
    val toPort: String,
)
