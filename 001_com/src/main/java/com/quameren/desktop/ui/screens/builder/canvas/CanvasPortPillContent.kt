/*
 * Renders the body of a port pill on the builder canvas from a CanvasPortUiModel. A header row
 * shows the port label and, when the port has one, its issue. Two muted text lines follow, one
 * built from the port's kind and cardinality and one from its formats. The port's connections come
 * last. The composable only reads the model passed in and keeps no state of its own.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CanvasPortPillContent(
    port: CanvasPortUiModel,
) {
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the label all the row width the issue marker leaves over, which
            // pushes the marker to the row's end edge.
            Text(
                text = port.label,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge.copy(fontSize = 11.sp),
            )
            // When issue is null nothing is added, and the label spans the full row.
            port.issue?.let { renderIssue(it) }
        }
        Text(
            text = portKindLabel(port.kind, port.cardinality),
            color = mutedTextColor(),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
        )
        Text(
            text = formatSummary(port.formats),
            color = mutedTextColor(),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
        )
        renderConnections(port)
    }
}
