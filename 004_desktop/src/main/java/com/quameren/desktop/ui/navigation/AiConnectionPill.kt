/*
 * Draws a clickable pill that shows the AI connection state, inside a slot that the host fills
 * through a composition local. AiConnectionPillSlot reads pillSlotLocal and draws the host's
 * content only when a provider has set it. AiConnectionPill reduces the run and worker task lists
 * to active tasks. When any are active, it names the first one in the label, swaps the dot for a
 * spinner and opens a dropdown of tasks on click. Otherwise the label and tooltip come from the
 * status, and a click calls onOpenSettings.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.mcp.IpekMcpRunTaskSummary
import com.quameren.desktop.mcp.IpekMcpWorkerTaskSummary

/** Tint color for a connection status. */
fun colorFor(status: ConnectionStatus): Color = when (status) {
    // The when has no else branch, so each ConnectionStatus value needs its own fixed ARGB tint.
    // The pill uses the result for its fill, border and indicator.
    ConnectionStatus.ACTIVE -> Color(0xFF2E7D32)
    ConnectionStatus.IDLE -> Color(0xFFEF6C00)
    ConnectionStatus.OFF -> Color(0xFFD32F2F)
    ConnectionStatus.NOT_CONNECTED -> Color(0xFF757575)
}

/**
 * Optional pill slot, provided by the host through this composition local.
 * When null, no pill is rendered.
 */
val pillSlotLocal = compositionLocalOf<(@Composable () -> Unit)?> { null }

@Composable
fun AiConnectionPillSlot(modifier: Modifier = Modifier) {
    // The local defaults to null, so without a provider this composable emits nothing, not even
    // the horizontal padding.
    val slot = pillSlotLocal.current
    if (slot != null) {
        Box(modifier = modifier.padding(horizontal = 8.dp), contentAlignment = Alignment.TopStart) {
            slot()
        }
    }
}

@Composable
internal fun AiConnectionPill(
    status: AiConnectionStatus,
    nowMs: Long,
    runTasks: List<IpekMcpRunTaskSummary>,
    workerTasks: List<IpekMcpWorkerTaskSummary>,
    onOpenSettings: () -> Unit,
    onStopRunTask: (IpekMcpRunTaskSummary) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Run tasks must pass two filters: non-terminal, and a status of exactly STARTING, RUNNING or
    // CANCELLING. A non-terminal task with any other status string is not shown or counted.
    val activeRunTasks = runTasks.filterNot { it.terminal }.filter { it.status in setOf("STARTING", "RUNNING", "CANCELLING") }
    // Worker tasks count as active on the terminal flag alone, with no status check.
    val activeWorkerTasks = workerTasks.filterNot { it.terminal }
    val hasActiveLocalWork = activeRunTasks.isNotEmpty() || activeWorkerTasks.isNotEmpty()
    // Menu visibility is remembered state, so it survives recomposition when new task lists
    // arrive.
    var menuOpen by remember { mutableStateOf(false) }
    // Run tasks take priority over worker tasks, and only the first of each is named. For example,
    // with one run task "Sync" and one worker task active, the label becomes "<status name> ·
    // running Sync".
    val label = if (activeRunTasks.isNotEmpty()) {
        "${status.displayName} · running ${activeRunTasks.first().workflowName}"
    } else if (activeWorkerTasks.isNotEmpty()) {
        "${status.displayName} · building ${activeWorkerTasks.first().displayName}"
    } else {
        // statusLine and detailMessage both take nowMs, so the caller must pass a fresh time for
        // time-based text to change.
        status.statusLine(nowMs)
    }
    val tooltip = if (hasActiveLocalWork) "What your AI is doing in Ipek" else status.detailMessage(nowMs)
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        DelayedTooltip(tooltip) {
            Surface(
                modifier = Modifier.testTag("ai_connection_pill").clickable {
                    // The same click either opens the dropdown or goes straight to settings,
                    // depending on whether any local work is active at composition time.
                    if (hasActiveLocalWork) menuOpen = true else onOpenSettings()
                },
                shape = RoundedCornerShape(50),
                color = colorFor(status.level).copy(alpha = 0.1f),
                border = BorderStroke(1.dp, colorFor(status.level).copy(alpha = 0.45f)),
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                        .widthIn(max = 280.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    // The spinner is 10 dp and the idle dot is 8 dp.
                    if (hasActiveLocalWork) {
                        CircularProgressIndicator(modifier = Modifier.size(10.dp), strokeWidth = 1.5.dp, color = colorFor(status.level))
                    } else {
                        Box(modifier = Modifier.size(8.dp).background(colorFor(status.level), CircleShape))
                    }
                    // A single ellipsized line, together with the 280 dp max width, keeps long
                    // workflow names from widening the pill.
                    Text(text = label, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The menu is a sibling of the tooltip inside the same Box, so it anchors to the pill. Its
        // rows are rebuilt from the current active lists on every recomposition.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            activeRunTasks.forEach { task ->
                Row(modifier = Modifier.padding(start = 12.dp, end = 4.dp).widthIn(min = 260.dp, max = 360.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = "Running ${task.workflowName}", style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(text = task.message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    // Stop is disabled while the task is CANCELLING, which prevents repeated stop
                    // requests for the same task and shows "Stopping…" instead.
                    TextButton(
                        onClick = { onStopRunTask(task) },
                        enabled = task.status != "CANCELLING",
                    ) {
                        Text(if (task.status == "CANCELLING") "Stopping…" else "Stop")
                    }
                }
            }
            activeWorkerTasks.forEach { task ->
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp).widthIn(min = 260.dp, max = 360.dp),
                ) {
                    // Only the first character of operation is uppercased. For example, "build"
                    // becomes "Build", followed by the display name.
                    Text(
                        text = "${task.operation.replaceFirstChar { it.uppercase() }} ${task.displayName}",
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = task.message,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            HorizontalDivider()
            // The Settings item closes the menu before it calls onOpenSettings, so the dropdown
            // does not stay open over the settings view.
            DropdownMenuItem(
                text = { Text("Settings…") },
                onClick = {
                    menuOpen = false
                    onOpenSettings()
                },
            )
        }
    }
}
