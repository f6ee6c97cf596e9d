/*
 * Lays out a list of example lines as a padded column of text, each line wrapped in curly
 * quotation marks, with 6dp between lines.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ExampleQuotes(private val quotes: List<String>) {
    @Composable
    fun renderExampleQuotes(): Unit {
        val quotes = quotes
        Column(
            modifier =
                Modifier
                    .padding(
                        horizontal = 14.dp,
                        vertical = 10.dp,
                    ),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Lines render in list order, duplicates included; an empty list leaves only the
            // padded empty column. For example, Add a login page shows as “Add a login page”.
            quotes.forEach { line ->
                Text(
                    "“$line”",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
