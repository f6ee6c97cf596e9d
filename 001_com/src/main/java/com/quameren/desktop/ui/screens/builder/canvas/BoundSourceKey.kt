/*
 * Identifies a bound source by worker, optional input port, path and item kind.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.CanvasItemKind

internal data class BoundSourceKey(
    val workerId: String,
    val inputPortId: String?,
    val path: String,
    val kind: CanvasItemKind,
)
