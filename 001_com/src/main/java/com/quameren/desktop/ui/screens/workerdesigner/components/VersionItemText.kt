/*
 * Renders a two-line entry for one version: its label, tagged as current when its number matches,
 * and a small single-line subtitle beneath it.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo

@Composable
fun VersionItemText(info: WorkerPluginVersionInfo, currentVersionNumber: Int?) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val versionNumber = info.versionNumber
        // A null current number never matches, so no entry is tagged then; otherwise a label "x"
        // on the matching version becomes "x (current)".
        val label = if (currentVersionNumber != null && versionNumber == currentVersionNumber) {
            "${info.versionLabel} (current)"
        } else {
            info.versionLabel
        }
        Text(text = label)
        Text(
            text = info.changelog.ifBlank { 
                info.status.name.lowercase().replaceFirstChar { ch -> ch.uppercaseChar() } 
            },
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1
        )
    }
}
