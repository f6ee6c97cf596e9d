/*
 * Draws a given string with ThemedText in a color chosen by the caller; OpenQuestionsContent wraps
 * it in a SelectionContainer.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.ui.components.ThemedText

internal class SelectableTextContent(
    private val text: String,
    private val color: Color,
) {
    @Composable
    fun content() {
        ThemedText(text, color)
    }
}
