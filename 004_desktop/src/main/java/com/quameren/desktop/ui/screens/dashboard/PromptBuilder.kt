package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardProjectSessionState
import com.quameren.desktop.dashboard.DashboardWebViewSnapshot
import com.quameren.desktop.ui.navigation.AiConnectionPill
import com.quameren.desktop.ui.navigation.TooltipComponents
import com.quameren.desktop.ui.navigation.spotlight.spotlightTarget

object PromptBuilder {
    @Composable
    fun DashboardToolbar(
        dashboards: List<DashboardDescriptor>,
        selectedDashboard: DashboardDescriptor,
        webState: DashboardWebViewSnapshot,
        sessionState: DashboardProjectSessionState,
        catalogError: String?,
        managementKey: Any,
        onSelectDashboard: (String) -> Unit,
        onCreateDashboard: (String) -> Result<DashboardDescriptor>,
        onRenameDashboard: (String, String) -> Result<DashboardDescriptor>,
        onDeleteDashboard: (String) -> Result<Unit>,
        onShowRunHealth: () -> Result<Unit> = { Result.success(Unit) },
        onBack: () -> Unit,
        onForward: () -> Unit,
        onRefresh: () -> Unit,
        onOpenPublish: () -> Unit,
        onOpenSettings: () -> Unit,
        onCopyAiPrompt: () -> Unit,
    ) {
        // All panel and message state is keyed on managementKey, so a new key drops any open
        // rename or delete panel and the status message.
        var renameTargetId by remember(managementKey) { mutableStateOf<String?>(null) }
        var renameText by remember(managementKey) { mutableStateOf("") }
        var renameError by remember(managementKey) { mutableStateOf<String?>(null) }
        var deleteTargetId by remember(managementKey) { mutableStateOf<String?>(null) }
        var deleteError by remember(managementKey) { mutableStateOf<String?>(null) }
        var messages by remember(managementKey) { mutableStateOf<String?>(null) }

        // Closes the rename and delete panels and clears their errors and the status message.
        fun closeManagementPanels() {
            renameTargetId = null
            renameError = null
            deleteTargetId = null
            deleteError = null
            messages = null
        }

        val dashboardIds = dashboards.map { it.id }
        // These lookups yield null once the target's id leaves the list. The panel then disappears
        // on the same recomposition, before the LaunchedEffect below clears the id.
        val renameTargetDescriptor = dashboards.firstOrNull { it.id == renameTargetId }
        val deleteTargetDescriptor = dashboards.firstOrNull { it.id == deleteTargetId }
        val hasMultipleDashboards = dashboards.size > 1
        // Run health is offered from the tabs only while no built-in dashboard is listed.
        val noBuiltInDashboards = dashboards.none { it.isBuiltIn }
        val customDashboardCount = dashboards.count { !it.isBuiltIn }

        // Drop panel targets whose dashboards are no longer listed.
        LaunchedEffect(managementKey, dashboardIds) {
            if (renameTargetId !in dashboardIds) renameTargetId = null
            if (deleteTargetId !in dashboardIds) deleteTargetId = null
        }

        Surface(
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(
                Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .horizontalScroll(rememberScrollState())
                            .testTag("dashboard-tab-strip")
                            .spotlightTarget("dashboard_tabs"),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        dashboards.forEach { dashboard ->
                            val selected = dashboard.id == selectedDashboard.id
                            // Selecting a tab always closes the panels, but the callback fires
                            // only when the selection actually changes.
                            val onSelect = {
                                closeManagementPanels()
                                if (dashboard.id != selectedDashboard.id) {
                                    onSelectDashboard(dashboard.id)
                                }
                            }
                            // Built-in dashboards get no rename action. Opening rename closes the
                            // delete panel first, so at most one panel is open.
                            val onRename: (() -> Unit)? = if (dashboard.isBuiltIn) null else {
                                {
                                    deleteTargetId = null
                                    deleteError = null
                                    messages = null
                                    renameTargetId = dashboard.id
                                    renameText = dashboard.title
                                    renameError = null
                                }
                            }
                            // The settings shortcut appears only on the selected tab, and only
                            // when it is not built-in.
                            val onSettings: (() -> Unit)? =
                                if (dashboard.id == selectedDashboard.id && !dashboard.isBuiltIn) onOpenSettings else null
                            // Delete is withheld from every tab while only one dashboard is
                            // listed, so the last dashboard cannot be removed here.
                            val onDelete: (() -> Unit)? = if (!hasMultipleDashboards) null else {
                                {
                                    renameTargetId = null
                                    renameError = null
                                    messages = null
                                    // Opening delete closes the rename panel, mirroring the rename
                                    // action.
                                    deleteTargetId = dashboard.id
                                    deleteError = null
                                }
                            }
                            // When the run-health action fails, its message is shown in the status
                            // line instead of throwing.
                            val onRunHealth: (() -> Unit)? = if (!noBuiltInDashboards) null else {
                                {
                                    closeManagementPanels()
                                    onShowRunHealth().onFailure {
                                        messages = it.message ?: "Run health could not be shown."
                                    }
                                }
                            }
                            DashboardTab(
                                dashboard,
                                selected,
                                onSelect,
                                onRename,
                                onSettings,
                                onDelete,
                                onRunHealth,
                            )
                        }
                        // A successful create opens the rename panel on the new dashboard,
                        // pre-filled with its generated title. A failure only sets the status
                        // message.
                        IconButton(
                            onClick = {
                                closeManagementPanels()
                                onCreateDashboard(nextDashboardTitle(dashboards)).onSuccess {
                                    renameTargetId = it.id
                                    renameText = it.title
                                }.onFailure {
                                    messages = it.message ?: "The dashboard could not be created."
                                }
                            },
                            modifier = Modifier
                                .size(38.dp)
                                .testTag("dashboard-add-tab"),
                            enabled = customDashboardCount < 5,
                        ) {
                            Text(
                                "+",
                                color = if (customDashboardCount < 5) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                },
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                        .spotlightTarget("dashboard_tools"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    IconButton(onClick = onBack, enabled = webState.canGoBack) { BackIcon() }
                    IconButton(onClick = onForward, enabled = webState.canGoForward) { ForwardIcon() }
                    Box {
                        // Refresh is disabled while the page is loading.
                        IconButton(onClick = onRefresh, enabled = !webState.loading) { RefreshIcon() }
                        // The dot marks a run that finished after the current render, hinting that
                        // a refresh would show new results.
                        if (sessionState.runCompletedSinceRender) {
                            Box(
                                Modifier
                                    .align(Alignment.TopEnd)
                                    .size(8.dp)
                                    .background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small),
                            )
                        }
                    }
                    // Status priority: a local message first, then the catalog error cut to 120
                    // characters, then the computed web/session status.
                    val status = messages
                        ?: catalogError?.let { "Dashboard list unavailable: " + it.take(120) }
                        ?: buildStatusText(webState, sessionState)
                    // Error colour is used whenever either the local message or the catalog error
                    // supplies the text.
                    val statusColor = if (messages == null && catalogError == null) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error
                    Text(
                        text = status,
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                        color = statusColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    TooltipComponents.tooltipButton(
                        onClick = onCopyAiPrompt,
                        text = if (selectedDashboard.isBuiltIn) {
                            "Run health is built into Velora. Copy a sample prompt that asks your AI to build a new dashboard for this project"
                        } else {
                            "Copy a sample prompt, then tailor it in your AI app to describe the charts, tables, and results you want"
                        },
                    ) {
                        Text(if (selectedDashboard.isBuiltIn) "New dashboard prompt" else "Copy AI prompt")
                    }
                    // Settings and publish are offered only for custom dashboards.
                    if (!selectedDashboard.isBuiltIn) {
                        TooltipComponents.tooltipOutlinedButton(
                            onClick = onOpenSettings,
                            text = "Parameters and permissions: this dashboard's settings, secrets and what it may do on this computer",
                        ) {
                            Text("⚙", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        IconButton(onClick = onOpenPublish) {
                            Text("↑", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                    AiConnectionPill.AiConnectionPillSlot()
                }
                if (renameTargetDescriptor != null) {
                    // Rename input is capped at 60 characters, and any edit clears the previous
                    // rename error.
                    DashboardDetails(
                        renameTargetDescriptor,
                        renameText,
                        renameError,
                        { value: String ->
                            renameText = value.take(60)
                            renameError = null
                        },
                        {
                            // The title is trimmed before renaming. On failure the panel stays
                            // open with the error shown, so the user can retry.
                            onRenameDashboard(renameTargetDescriptor.id, renameText.trim()).onSuccess {
                                renameTargetId = null
                                renameError = null
                            }.onFailure {
                                renameError = it.message ?: "The dashboard could not be renamed."
                            }
                        },
                        {
                            renameTargetId = null
                            renameError = null
                        },
                    )
                }
                if (deleteTargetDescriptor != null) {
                    DeleteDashboardConfirmation(
                        deleteTargetDescriptor,
                        deleteError,
                        {
                            // On failure the confirmation stays open with the error. On success
                            // the LaunchedEffect would also clear the id once the list drops it.
                            onDeleteDashboard(deleteTargetDescriptor.id).onSuccess {
                                deleteTargetId = null
                                deleteError = null
                            }.onFailure {
                                deleteError = it.message ?: "The dashboard could not be deleted."
                            }
                        },
                        {
                            deleteTargetId = null
                            deleteError = null
                        },
                    )
                }
            }
        }
    }

    @Composable
    private fun BackIcon() {
        Text("<", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    @Composable
    private fun ForwardIcon() {
        Text(">", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    @Composable
    private fun RefreshIcon() {
        Text("R", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

}
