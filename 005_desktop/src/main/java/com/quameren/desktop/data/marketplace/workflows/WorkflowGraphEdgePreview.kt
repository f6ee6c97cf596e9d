package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

/**
 * An edge preview entry.
 *
 * `fromPort` and `toPort` are optional so edges without ports decode.
 */
@Serializable
data class WorkflowGraphEdgePreview(
    val from: String,
    val fromPort: String = "",
    val to: String,
    val toPort: String = "",
)
