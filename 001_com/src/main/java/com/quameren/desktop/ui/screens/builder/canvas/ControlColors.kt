package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.graphics.Color

/**
 * Being private, it is visible only within this file.
 */
private data class ControlColors(
    val background: Color,
    val border: Color,
    val content: Color,
)
