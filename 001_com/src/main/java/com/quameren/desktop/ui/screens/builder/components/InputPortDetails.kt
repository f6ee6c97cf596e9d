package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.quameren.desktop.domain.usecases.builder.InputPortOption

/**
 * One row of the input-port picker's popover: the port's label,
 * optionally flagged (suggested), with its description in small,
 * quiet text underneath.
 */
internal class InputPortDetails(private val port: InputPortOption) {
    @Composable
    fun Content() {
        // Top and Start are Column's defaults, so this stacks label over description as it would
        // without them.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The "(suggested)" marker is added to the label text itself, after two spaces, rather
            // than shown as a separate element.
            Text(port.label + if (port.suggested) "  (suggested)" else "")
            // The description is always rendered under the label, whether or not the port is
            // suggested.
            Text(
                port.description,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
