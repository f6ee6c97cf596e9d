/*
 * Builds the desktop About screen as one column: a header with the release channel, selectable
 * release metadata, an update section and two legal links. The update section turns two flows of
 * an injected UpdatePoller into Compose state: the last result and a busy flag. The button, status
 * line and dialog therefore recompose when a check starts or finishes. A click launches
 * refreshThrottled in the screen's coroutine scope. An Available result offers a button that
 * stores its UpdateInfo in local state, which keeps UpdateDialog open until it is dismissed.
 */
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
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.data.update.UpdateInfo
import com.quameren.desktop.data.update.UpdatePoller
import com.quameren.desktop.data.update.UpdateStatus
import java.awt.Desktop
import java.net.URI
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
            // A null status here means no result yet; DataItem shows nothing for it unless a check
            // is running.
            val updateStatus by updatePoller.result.collectAsState()
            // The busy flag is kept as a State object rather than only delegated, so
            // CheckUpdateRowContent can be handed the State and read the flag itself.
            val checkingState = updatePoller.busy.collectAsState()
            val checking by checkingState
            // The selection survives recomposition but not leaving the composition; null means no
            // dialog is shown.
            var selectedUpdate by remember { mutableStateOf<UpdateInfo?>(null) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the title column all width the channel label leaves free, which
                // pushes the label to the trailing edge.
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
            // Lets the user select and copy the metadata text, for example to paste into a support
            // request.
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
                            // The coroutine belongs to the composition's scope and is cancelled if
                            // the screen leaves composition mid-check.
                            scope.launch { updatePoller.refreshThrottled() }
                        }
                    },
                    tooltip = "Check for a newer version",
                    enabled = !checking,
                ) {
                    // CheckUpdateRowContent receives the State, not its current value, so the
                    // label follows the flag on each recomposition.
                    with(CheckUpdateRowContent(checkingState)) { Content() }
                }

                // The callback only records the chosen update; the dialog itself is shown just
                // below.
                DataItem(updateStatus, checking) { selectedUpdate = it }
            }
            // Dismissing the dialog clears the selection, which removes the dialog on the next
            // recomposition.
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

    /** Read by the check button's label on each recomposition. */
    fun isCheckingFlag(checking: State<Boolean>): Boolean = checking.value

    /** The release channel, shown at the trailing edge of the Application header. */
    @Composable
    private fun ShowChannelLabel(channel: String, color: Color) {
        Text("Channel: $channel", style = MaterialTheme.typography.labelMedium, color = color)
    }

    /** Application name, version and channel. */
    @Composable
    private fun ReleaseMetadata() {
        AboutInfoContent.Content()
    }

    /**
     * The outcome of the last check: nothing before the first one, a line for up to date,
     * disabled or failed, and for an available release a button that opens its update dialog.
     */
    @Composable
    private fun DataItem(status: UpdateStatus?, checking: Boolean, onSelect: (UpdateInfo) -> Unit) {
        val color = MaterialTheme.colorScheme.onSurfaceVariant
        when (status) {
            // The if has no else, so with no result and no check running nothing is drawn, as
            // before the first check.
            null -> if (checking) Text("Checking for updates…", style = MaterialTheme.typography.bodySmall, color = color)
            UpdateStatus.UpToDate ->
                Text("Ipek ${ReleaseConfig.version} is the latest version.", style = MaterialTheme.typography.bodySmall, color = color)
            UpdateStatus.Disabled ->
                Text("Update checks are turned off in this build.", style = MaterialTheme.typography.bodySmall, color = color)
            // Failure is the only status drawn in the theme's error colour; the user retries with
            // the same button.
            UpdateStatus.Failed ->
                Text("The update check failed. Try again later.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            is UpdateStatus.Available -> Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Version ${status.info.version} is available.", style = MaterialTheme.typography.bodySmall)
                // Passes this result's UpdateInfo up, so the dialog shows the release that was
                // listed here.
                TooltipTextButton(onClick = { onSelect(status.info) }, tooltip = "Show the release notes and download") {
                    Text("View update")
                }
            }
        }
    }

    /** Opens [url] in the default browser; nothing happens where the desktop cannot browse. */
    private fun openUrl(url: String) {
        // Any exception from parsing the URI or from browse is discarded, so a failed open shows
        // no message and never reaches the UI.
        runCatching {
            // Both checks must pass: getDesktop throws where the desktop is unsupported, and
            // browse needs the BROWSE action to be supported.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url))
            }
        }
    }
}
