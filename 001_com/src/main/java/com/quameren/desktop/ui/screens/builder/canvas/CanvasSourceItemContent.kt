/*
 * Renders one static source option as a row holding a checkbox and its label. The box shows
 * checked when the item's id is in selectedIds, and any click passes the whole item to onToggle,
 * so the caller must update the set and recompose.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow

internal class CanvasSourceItemContent(
    private val selectedIds: Set<String>,
    private val item: CanvasStaticSourceOption,
    private val onToggle: (CanvasStaticSourceOption) -> Unit,
) {
    @Composable
        fun Content() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The reported checked value is ignored; the item is toggled either way.
            Checkbox(checked = item.id in selectedIds, onCheckedChange = { onToggle(item) })
            // The label stays on one line and is cut with an ellipsis, so a long name cannot make
            // the row taller.
            Text(
                text = item.label,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
