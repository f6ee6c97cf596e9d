package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.data.update.UpdateInfo
import com.quameren.desktop.data.update.UpdatePoller
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** About screen: release metadata, update check and legal links. */
internal object AboutScreenComposable {
    @Composable
    fun AboutScreen() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val updatePoller = koinInject<UpdatePoller>()
            val scope = rememberCoroutineScope()
            // Both poller flows are read as Compose state, so the status text and button update
            // without extra wiring.
            val updateStatus by updatePoller.result.collectAsState()
            val checking by updatePoller.busy.collectAsState()
            // The selection is kept across recompositions but not saved, so it starts empty
            // whenever this screen is composed again.
            var selectedUpdate by remember { mutableStateOf<UpdateInfo?>(null) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight makes this column fill the space left over, which keeps the channel
                // label at the trailing edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text("Application", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Release metadata for support and debugging.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                ShowChannelLabel(ReleaseConfig.channel, MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The selection container lets users copy the release metadata into support requests.
            SelectionContainer {
                ReleaseMetadata()
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Updates", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Check whether a newer version of Orchard is available.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                TooltipButton(
                    onClick = {
                        if (!checking) {
                            // The launch uses the composition's scope, so a check still running is
                            // cancelled when this screen leaves composition.
                            scope.launch { updatePoller.refreshThrottled() }
                        }
                    },
                    tooltip = "Check for a newer version",
                    enabled = !checking,
                ) {
                    CheckUpdateRowContent(checking)
                }

                DataItem(updateStatus, checking) { selectedUpdate = it }
            }
            // The dialog exists only while an update is selected; dismissing it clears the
            // selection, which removes the dialog on the next recomposition.
            selectedUpdate?.let { info ->
                UpdateDialog(info) { selectedUpdate = null }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Legal", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Our published Privacy Policy and Terms of Use.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TooltipButton(
                        onClick = { openUrl("https://orchard.example/privacy") },
                        tooltip = "Open the Privacy Policy in your browser",
                    ) {
                        Text("Privacy Policy")
                    }
                    TooltipButton(
                        onClick = { openUrl("https://orchard.example/terms") },
                        tooltip = "Open the Terms of Use in your browser",
                    ) {
                        Text("Terms of Use")
                    }
                }
            }
        }
    }
}
