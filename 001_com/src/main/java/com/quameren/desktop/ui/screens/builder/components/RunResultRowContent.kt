/*
 * Draws one run-result row: a file icon beside a title and a subtitle. Whether the item has an
 * openPath decides three things together: whether the row takes clicks, which icon is picked
 * through iconForFile, and whether the icon gets the given tint or the theme's muted color. A
 * click hands that path to onClick through invokeRowClick.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File

internal class RunResultRowContent(private val item: RunResultCardUiModel, private val onClick: (String?) -> Unit, private val tint: Color,) {

    @Composable
    fun RenderRow() {
        // With no openPath the plain Modifier is used, so the row gets no click handling or ripple
        // at all.
        val clickModifier = item.openPath?.let { Modifier.clickable { invokeRowClick() } } ?: Modifier

        // Width stays between 280 and 520 dp, and clickable comes before padding so the padded
        // area also takes taps.
        Row(
            modifier = Modifier
                .widthIn(min = 280.dp, max = 520.dp)
                .then(clickModifier)
                .padding(start = 16.dp, top = 3.dp, end = 8.dp, bottom = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no path there is no File to inspect, so the generic file icon is shown. A null
            // contentDescription keeps the icon out of accessibility announcements.
            Icon(
                imageVector = item.openPath?.let { iconForFile(File(it)) } ?: Icons.AutoMirrored.Filled.InsertDriveFile,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (item.openPath != null) tint else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(6.dp))
            Column(
                modifier = Modifier.widthIn(min = 180.dp, max = 430.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = item.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = item.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    /**
     * openPath is never null here, because the clickable is only attached when it is set.
     */
    private fun invokeRowClick(): Unit = onClick.invoke(item.openPath)
}
