/*
 * Shows one label string as a single line of small Material label text, after passing it through
 * labelText.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class LogLabelContent(private val label: String,) {

    @Composable
    fun RenderLabel() {
        Text(
            text = labelText(label),
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
