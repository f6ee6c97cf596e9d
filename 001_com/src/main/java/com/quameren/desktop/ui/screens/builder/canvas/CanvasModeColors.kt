/*
 * Bundles the container, content, border and dot colors for one canvas mode.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.graphics.Color

private data class CanvasModeColors(
    val container: Color,
    val content: Color,
    val border: Color,
    val dot: Color,
)
