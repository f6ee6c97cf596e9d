package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.WorkerItemRunState

/**
 * One item of a per-item worker run: its key and status (with the error code of a failed item),
 * a button to open its output folder (once it has one) and one to show its logs.
 */
@Composable
internal fun ItemsRow(
    item: WorkerItemRunState,
    onOpenFolder: (WorkerItemRunState) -> Unit,
    onShowLogs: (WorkerItemRunState) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(item.displayKey, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            Text(
                item.status.name.lowercase().replace('_', ' ') + (item.errorCode?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        IconButton(onClick = { onOpenFolder(item) }, enabled = item.outputFolder != null, modifier = Modifier.size(28.dp)) {
            item.OpenFolderIconContent()
        }
        IconButton(onClick = { onShowLogs(item) }, modifier = Modifier.size(28.dp)) {
            item.ShowLogsIconContent()
        }
    }
}
