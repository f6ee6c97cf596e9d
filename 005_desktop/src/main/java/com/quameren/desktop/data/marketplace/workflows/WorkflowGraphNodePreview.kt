package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

/**
 * A node preview entry.
 *
 * Only `ref` is required; all other members are defaulted.
 */
@Serializable
data class WorkflowGraphNodePreview(
    /** Node reference. */
    val ref: String,
    /** Display title. */
    val title: String = "",
    /** Worker display name. */
    val workerDisplayName: String = "",
    /** Node category. */
    val category: String = "",
    /** Horizontal position (0 when absent). */
    val x: Float = 0f,
    /** Vertical position (0 when absent). */
    val y: Float = 0f,
)
