package com.quameren.desktop.ui.screens.overview

import androidx.compose.ui.graphics.Color

/** Colors of the start guide: the step accent, the "done" mark and the plain text color. */
class GuideColors(
    val accent: Color,
    val doneColor: Color,
    private val onSurface: Color,
) {
    fun onSurfaceColor(): Color = onSurface
}

/** The guide sections take the same colors under this name. */
typealias GuideStyle = GuideColors
