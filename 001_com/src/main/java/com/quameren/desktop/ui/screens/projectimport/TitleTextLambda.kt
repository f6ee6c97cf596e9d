/*
 * Wraps a fixed string as a composable that draws it with ThemedText in the theme's onSurface
 * color.
 */
package com.quameren.desktop.ui.screens.projectimport

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.quameren.desktop.ui.components.ThemedText

private class TitleTextLambda(private val text: String) {
    @Composable
    operator fun invoke() {
        ThemedText(text, MaterialTheme.colorScheme.onSurface)
    }
}
