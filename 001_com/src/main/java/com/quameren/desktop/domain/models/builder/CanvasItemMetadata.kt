/*
 * Holds one canvas item as a kotlinx-serializable value: a required id and kind, plus optional
 * references and a position.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; a missing position becomes the origin
 * (0f, 0f).
 */
@Serializable
data class CanvasItemMetadata(
    val id: String,
    val kind: CanvasItemKind,
    val workerId: String? = null,
    val inputPortId: String? = null,
    val outputPortId: String? = null,
    val runId: String? = null,
    val layoutKey: String? = null,
    val path: String? = null,
    val title: String? = null,
    val position: CanvasPosition = CanvasPosition(0f, 0f),
    val controlId: String? = null
)
