/*
 * Records an ongoing connection drag: its output source, its start point in root coordinates and
 * how far it has moved.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.geometry.Offset

internal data class CanvasConnectionDragState(
    val source: CanvasOutputSource,
    val startRootOffset: Offset,
    val dragContentDelta: Offset,
)
