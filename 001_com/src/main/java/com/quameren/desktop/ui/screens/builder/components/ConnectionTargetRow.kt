/*
 * Draws one row for a control connection: its label, followed by a delete button when editing is
 * allowed. The button reports the connection's id through onDisconnect.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection

internal class ConnectionTargetRow(
    private val label: String,
    private val readOnly: Boolean,
    private val onDisconnect: (String) -> Unit,
    private val connection: WorkflowControlConnection
) {
    @Composable
    fun Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.padding(start = 10.dp, top = 6.dp, bottom = 6.dp))
            // In read-only mode no button is drawn. A 10 dp spacer keeps a trailing gap after the
            // label instead.
            if (!readOnly) {
                // The callback receives only connection.id, so the caller must find the connection
                // by that id.
                IconButton(
                    onClick = { onDisconnect(connection.id) },
                    modifier = Modifier.size(32.dp)
                ) {
                    // A 16 dp icon sits inside a 32 dp button, and its description includes the
                    // label.
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = "Disconnect $label",
                        modifier = Modifier.size(16.dp)
                    )
                }
            } else {
                Spacer(Modifier.size(10.dp))
            }
        }
    }
}
