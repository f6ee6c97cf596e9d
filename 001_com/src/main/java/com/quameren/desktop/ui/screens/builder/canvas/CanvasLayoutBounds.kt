/*
 * Pairs a canvas layout's origin shift offset with its overall size in Dp.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.DpSize

data class CanvasLayoutBounds(
    val originShift: Offset,
    val size: DpSize,
)
