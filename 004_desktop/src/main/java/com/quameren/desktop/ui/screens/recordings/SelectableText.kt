/*
 * Renders text as markdown in a caller-chosen color, and it becomes selectable only inside a
 * SelectionContainer, as OpenQuestionsColumn places it.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.ui.navigation.IpekMarkdown

internal class SelectableText(private val text: String, private val color: Color) {
    @Composable
    fun drawSelectableText() {
        IpekMarkdown(text, color)
    }
}
