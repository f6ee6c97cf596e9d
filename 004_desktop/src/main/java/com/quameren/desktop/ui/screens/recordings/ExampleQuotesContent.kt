/*
 * Lists example quotes in a padded, start-aligned column, with one Text per string in list order,
 * each wrapped in curly double quotation marks. An empty list still composes the column and its
 * padding, just with nothing inside.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ExampleQuotesContent(
    private val quotes: List<String>,
) {
    @Composable
    fun render() {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Strings are shown as given: duplicates repeat and nothing is trimmed.
            quotes.forEach { quote ->
                Text(
                    text = "\u201C$quote\u201D",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
