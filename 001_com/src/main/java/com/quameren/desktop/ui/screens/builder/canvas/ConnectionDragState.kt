/*
 * Immutable snapshot of a connection drag from a control, carrying the optional path, start offset
 * and drag delta.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.geometry.Offset

internal data class CanvasControlConnectionDragState(
    val fromControlId: String,
    val pathId: String?,
    val startRootOffset: Offset,
    val dragContentDelta: Offset,
)
