package com.quameren.desktop.ui.screens.builder

import androidx.compose.ui.graphics.Color

/**
 * The worker palette (the eight colors of the workflow screens' WorkerColors), given to log tags
 * that belong to no registered worker type in order of first appearance; the ninth tag reuses the
 * first color.
 */
fun logTagColors(): List<Color> = listOf(
    Color(0xFF4CAF50),
    Color(0xFF2196F3),
    Color(0xFFFF9800),
    Color(0xFF9C27B0),
    Color(0xFFE91E63),
    Color(0xFF00BCD4),
    Color(0xFFCDDC39),
    Color(0xFF795548),
)
