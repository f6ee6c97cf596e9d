/*
 * Draws a title string with ThemedText in the theme's onSurface color, the same styling
 * DetailsContentText gives document details.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quameren.desktop.ui.components.ThemedText

internal class TitleLabelContent(
    private val title: String,
) {
    @Composable
    fun content() {
        ThemedText(title, MaterialTheme.colorScheme.onSurface)
    }
}
