package com.quameren.desktop.ui.screens.builder

import androidx.compose.ui.graphics.Color

/**
 * The palette for log tags that belong to no registered worker type. Tags take the colors in order
 * of first appearance; the sixth tag reuses the first color.
 */
fun logTagColors(): List<Color> = listOf(
    Color(0xFF2563EB),
    Color(0xFF16A34A),
    Color(0xFF9333EA),
    Color(0xFFDB2777),
    Color(0xFF0891B2),
)
