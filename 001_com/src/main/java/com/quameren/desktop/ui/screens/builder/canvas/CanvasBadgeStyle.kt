/*
 * Three colors that fill, label and outline one canvas badge.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.graphics.Color

data class CanvasBadgeStyle(
    val background: Color,
    val foreground: Color,
    val border: Color,
)
