/*
 * Draws the frame of the run search field: an outlined small-shape surface with padded content and
 * a hint shown while the query is empty. The class acts as the field's decoration box, taking the
 * inner text content and placing it inside the frame while reading the query from the MutableState
 * it was built with.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Decoration box of the run search field; shows a placeholder while the query is empty. */
private class SearchSurfaceContent(
    private val state: MutableState<String>,
) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable
    override fun invoke(content: @Composable () -> Unit) {
        Surface(
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Box(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Reading state.value here ties recomposition to the query, so the hint shows for
                // an empty string and disappears after the first typed character.
                if (state.value.isEmpty()) {
                    Text(
                        text = "Search loaded runs",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Content is drawn after the hint in the same TopStart Box, so the field's text
                // and cursor overlay the hint at the same origin.
                content()
            }
        }
    }
}
