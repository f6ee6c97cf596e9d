package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.ui.graphics.Color

/**
 * Shared by the canvas control nodes and their status pills.
 */
internal data class ControlColors(
    val background: Color,
    val border: Color,
    val content: Color,
)
