/*
 * Lays out the settings screen as a section list plus a detail pane, choosing stacked or
 * side-by-side placement from the width available. The list receives the current section,
 * connection and runtime status and the section-change callback. The detail pane receives the
 * repository, tracker, server, audit and export callbacks and the project. Both children get the
 * section read through getSectionState, and both branches pass the same arguments and differ only
 * in modifiers.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.mcp.IpekMcpAuditEntry
import com.quameren.desktop.mcp.IpekMcpPermission
import com.quameren.desktop.mcp.IpekMcpRuntimeState

@Composable
fun ResponsiveSettingsLayout(
    aiStatus: AiConnectionStatus,
    runtimeState: IpekMcpRuntimeState,
    onSectionChange: (SettingsTab) -> Unit,
    settingsRepository: SettingsRepository,
    analyticsTracker: AnalyticsTracker,
    timeMillis: Long,
    onToggle: (Boolean) -> Unit,
    onPermissionChange: (IpekMcpPermission, Boolean) -> Unit,
    onEnabledChange: (Boolean) -> Unit,
    onStartServer: () -> Unit,
    onStopServer: () -> Unit,
    onRestartServer: () -> Unit,
    onCopyEndpoint: () -> Unit,
    onOpenConfig: () -> Unit,
    onOpenLogs: () -> Unit,
    auditEntries: List<IpekMcpAuditEntry>,
    onClearAudit: () -> Unit,
    sectionState: MutableState<SettingsTab>,
    project: Project?,
    onExportProject: () -> Unit,
) {
    // BoxWithConstraints exposes maxWidth, so the branch is chosen again whenever the window is
    // resized: a width of 899dp stacks the panes, while 900dp places them side by side.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Narrow windows stack the list above the detail pane; wide ones place them side by side.
        if (maxWidth < 900.dp) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                SettingsMasterList(getSectionState(sectionState), aiStatus, runtimeState, onSectionChange, Modifier.fillMaxWidth())
                // An unweighted child is measured first, so the list takes its content height and
                // weight(1f) gives the detail pane all the height that is left.
                SettingsDetailPane(getSectionState(sectionState), settingsRepository, analyticsTracker, aiStatus, timeMillis, runtimeState, onToggle, onPermissionChange, onEnabledChange, onStartServer, onStopServer, onRestartServer, onCopyEndpoint, onOpenConfig, onOpenLogs, auditEntries, onClearAudit, project, onExportProject, Modifier.weight(1f).fillMaxWidth())
            }
        } else {
            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp)) { 
                // The list is fixed at 300dp wide; in a 1000dp window the pane's weight(1f) leaves
                // it 1000 - 300 - 20 spacing = 680dp.
                SettingsMasterList(getSectionState(sectionState), aiStatus, runtimeState, onSectionChange, Modifier.width(300.dp).fillMaxHeight()) 
                SettingsDetailPane(getSectionState(sectionState), settingsRepository, analyticsTracker, aiStatus, timeMillis, runtimeState, onToggle, onPermissionChange, onEnabledChange, onStartServer, onStopServer, onRestartServer, onCopyEndpoint, onOpenConfig, onOpenLogs, auditEntries, onClearAudit, project, onExportProject, Modifier.weight(1f).fillMaxHeight()) 
            }
        }
    }
}
