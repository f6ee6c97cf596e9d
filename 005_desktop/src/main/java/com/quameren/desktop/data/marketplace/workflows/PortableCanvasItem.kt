/*
 * Holds one item's kind, optional text fields and x/y position as a kotlinx-serializable value in
 * which every field but kind has a default.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

/**
 * Input missing x or y decodes them as 0f, and missing optional strings decode as null.
 */
@Serializable
data class PortableCanvasItem(
    val kind: PortableCanvasItemKind,
    val worker: String? = null,
    val path: String? = null,
    val title: String? = null,
    val x: Float = 0f,
    val y: Float = 0f,
    val pinnedRunId: String? = null,
    val pinnedWorkerId: String? = null,
    val pinnedOutputPortId: String? = null,
    val control: String? = null,
)
