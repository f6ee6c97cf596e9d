/*
 * Composable wrapper that takes its text from a SourceView and renders it with a fixed font setup.
 */
package com.quameren.desktop.ui.screens.projectimport

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/** Shows the source's text in a monospaced body font. */
class ImportMonospaceText(private val source: SourceView) {

    @Composable
    fun render() {
        // The bodySmall style comes from the current MaterialTheme, while the explicit fontFamily
        // replaces the style's own font family.
        Text(
            text = source.text,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
