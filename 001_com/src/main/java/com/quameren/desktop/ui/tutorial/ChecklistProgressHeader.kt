/*
 * Shows a one-line "Getting started" title, cut with an ellipsis when too narrow, above a small,
 * muted progress line built from the two counts.
 */
package com.quameren.desktop.ui.tutorial

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun ChecklistProgressHeader(completed: Int, total: Int) {
    Column {
        Text(
            text = "Getting started",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = "$completed of $total complete",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
