package com.quameren.desktop.ui.spotlight

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sabit bir tur adımı.
 */
data class SpotlightStep(
    val id: String,
    val targetKey: String,       // registerTarget ile kaydedilen key
    val title: String,
    val description: String,
    val icon: ImageVector? = null,
    val tooltipPosition: TourPlacement = TourPlacement.AUTO,
    val spotlightShape: HighlightShape = HighlightShape.ROUNDED_RECT,
    val spotlightPadding: Float = 8f,
)
