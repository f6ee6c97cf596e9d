/*
 * Drawing data for a draft edge between two offsets, with an error flag for styling.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.geometry.Offset

internal data class CanvasDraftEdgeRender(
    val start: Offset,
    val end: Offset,
    val hasError: Boolean,
)
