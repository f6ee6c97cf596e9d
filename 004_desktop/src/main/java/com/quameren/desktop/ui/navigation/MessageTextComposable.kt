/*
 * Renders a fixed string as Material 3 body-medium text in the inverse-on-surface color, padded
 * 16dp horizontally and 10dp vertically. Calling the instance as a composable does the same as
 * calling renderText.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MessageTextComposable(
    private val text: String
) {
    @Composable
    fun renderText() {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = MaterialTheme.colorScheme.inverseOnSurface,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    @Composable
    operator fun invoke() {
        renderText()
    }
}
