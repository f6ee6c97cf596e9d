/*
 * Draws the document's details text with ThemedText in the theme's onSurface color;
 * DetailsToggleContent shows it inside a SelectionContainer.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quameren.desktop.plan.ProjectDocument
import com.quameren.desktop.ui.components.ThemedText

internal class DetailsContentText(
    private val document: ProjectDocument,
) {
    @Composable
    fun content() {
        ThemedText(document.details, MaterialTheme.colorScheme.onSurface)
    }
}
