package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.mcp.IpekMcpAuditEntry
import com.quameren.desktop.mcp.IpekMcpAuditLog
import com.quameren.desktop.mcp.IpekMcpConnectionTracker
import com.quameren.desktop.mcp.IpekMcpController
import com.quameren.desktop.mcp.IpekMcpPermission
import com.quameren.desktop.mcp.IpekMcpPermissionGroup
import com.quameren.desktop.mcp.IpekMcpRuntimeState
import com.quameren.desktop.platform.FileRevealer
import com.quameren.desktop.ui.components.McpConnectionActions
import com.quameren.desktop.ui.components.SettingsSection
import com.quameren.desktop.ui.screens.projectimport.ProjectHandoverSettings
import com.quameren.desktop.ui.spotlight.spotlightTarget
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/** The settings sections: the open project's export, the AI connection (MCP) and About. */
typealias SettingsTab = SettingsSection

internal fun getSectionState(sectionState: MutableState<SettingsTab>): SettingsTab = sectionState.value

/**
 * The Settings screen: the MCP controller's state, the client connections and the audit log
 * laid out by [ResponsiveSettingsLayout]; every switch and button calls the controller, except
 * the Project section's export, which calls [onExportProject] for [project].
 */
@Composable
fun SettingsScreen(
    project: Project?,
    onExportProject: () -> Unit,
    controller: IpekMcpController = koinInject(),
    connectionTracker: IpekMcpConnectionTracker = koinInject(),
    auditLog: IpekMcpAuditLog = koinInject(),
    settingsRepository: SettingsRepository = koinInject(),
    analyticsTracker: AnalyticsTracker = koinInject(),
) {
    val runtimeState by controller.state.collectAsState()
    val current by connectionTracker.current.collectAsState()
    val lastSeen by connectionTracker.lastSeen.collectAsState()
    val auditEntries by auditLog.entriesFlow.collectAsState()
    val sectionState = remember { mutableStateOf(SettingsTab.MCP) }
    // The status line says "… min ago", so the clock is read again every half minute.
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            nowState.longValue = System.currentTimeMillis()
        }
    }
    val now = maxOf(nowState.longValue, current?.lastActivityAtMs ?: 0L)
    val aiStatus = AiConnectionStatus.fromConnections(runtimeState.enabled, current, lastSeen, now)
    Box(Modifier.fillMaxSize().padding(24.dp).testTag("settings-screen")) {
        ResponsiveSettingsLayout(
            aiStatus = aiStatus,
            runtimeState = runtimeState,
            onSectionChange = { sectionState.value = it },
            settingsRepository = settingsRepository,
            analyticsTracker = analyticsTracker,
            timeMillis = now,
            onToggle = { on -> if (on) controller.enable() else controller.disable() },
            onPermissionChange = controller::setPermissionEnabled,
            onEnabledChange = controller::setAllPermissionsEnabled,
            onStartServer = controller::startIfEnabled,
            onStopServer = controller::stop,
            onRestartServer = {
                controller.stop()
                controller.startIfEnabled()
            },
            onCopyEndpoint = { runtimeState.endpoint?.let(::copyToClipboard) },
            onOpenConfig = { FileRevealer.reveal(AppPaths.dataDirectory().apply { mkdirs() }) },
            onOpenLogs = { FileRevealer.reveal(File(AppPaths.dataDirectory(), "logs").apply { mkdirs() }) },
            auditEntries = auditEntries,
            onClearAudit = auditLog::clear,
            sectionState = sectionState,
            project = project,
            onExportProject = onExportProject,
        )
    }
}

/** The section list: each entry with a one-line summary, the selected one highlighted. */
@Composable
internal fun SettingsMasterList(
    section: SettingsTab,
    aiStatus: AiConnectionStatus,
    runtimeState: IpekMcpRuntimeState,
    onSectionChange: (SettingsTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.spotlightTarget("settings_sections"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Settings", style = MaterialTheme.typography.titleLarge)
        SettingsTab.entries.forEach { tab ->
            val (title, summary) = when (tab) {
                SettingsTab.MCP -> "AI connection" to
                    (if (runtimeState.enabled && !runtimeState.running) "Server stopped" else aiStatus.statusLine(System.currentTimeMillis()))
                SettingsTab.ABOUT -> "About" to "Version ${ReleaseConfig.version}"
                SettingsTab.PROJECT -> "Project" to "Export a project package"
            }
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = if (tab == section) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings-tab-${tab.name.lowercase()}")
                    .clickable { onSectionChange(tab) },
            ) {
                Row(
                    Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (tab == SettingsTab.MCP) {
                        Box(Modifier.size(8.dp).background(colorFor(aiStatus.level), CircleShape))
                    }
                    Column {
                        Text(title, style = MaterialTheme.typography.titleSmall)
                        Text(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/** The selected section: the project's export, the AI connection with its permissions and audit, or About. */
@Composable
internal fun SettingsDetailPane(
    section: SettingsTab,
    settingsRepository: SettingsRepository,
    analyticsTracker: AnalyticsTracker,
    aiStatus: AiConnectionStatus,
    timeMillis: Long,
    runtimeState: IpekMcpRuntimeState,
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
    project: Project?,
    onExportProject: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.spotlightTarget("settings_detail").verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (section) {
            SettingsTab.ABOUT -> AboutScreenComposable.AboutScreen()
            SettingsTab.PROJECT -> ProjectHandoverSettings(project, onExportProject)
            SettingsTab.MCP -> {
                Text("AI connection", style = MaterialTheme.typography.titleMedium)
                Text(aiStatus.detailMessage(timeMillis), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                SwitchRow("Let an AI client connect to Ipek", null, runtimeState.enabled, onToggle, Modifier.testTag("mcp-enabled"))
                runtimeState.statusMessage?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (runtimeState.endpoint != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        EndpointLabel(runtimeState)
                        TooltipOutlinedButton(onClick = onCopyEndpoint, tooltip = "Copy the MCP endpoint") { Text("Copy endpoint") }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    TooltipOutlinedButton(onClick = onStartServer, tooltip = "Start the MCP server", enabled = runtimeState.enabled && !runtimeState.running) {
                        Text("Start")
                    }
                    TooltipOutlinedButton(onClick = onStopServer, tooltip = "Stop the MCP server", enabled = runtimeState.running) {
                        Text("Stop")
                    }
                    TooltipOutlinedButton(onClick = onRestartServer, tooltip = "Restart the MCP server", enabled = runtimeState.enabled) {
                        Text("Restart")
                    }
                }
                if (runtimeState.enabled) {
                    McpClientActions(analyticsTracker)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Text("What your AI may do", style = MaterialTheme.typography.titleSmall)
                SwitchRow("Allow everything", "Turn every permission below on or off at once.", runtimeState.allPermissionsEnabled, onEnabledChange)
                IpekMcpPermissionGroup.entries.forEach { group ->
                    SwitchRow(
                        group.label,
                        group.description,
                        runtimeState.permissions.isEnabled(group.representative),
                        { enabled -> onPermissionChange(group.representative, enabled) },
                        Modifier.testTag("mcp-permission-${group.analyticsId}"),
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Recent AI actions", style = MaterialTheme.typography.titleSmall)
                    TooltipTextButton(onClick = onClearAudit, tooltip = "Clear the list of AI actions", enabled = auditEntries.isNotEmpty()) {
                        Text("Clear")
                    }
                }
                if (auditEntries.isEmpty()) {
                    Text("No AI actions yet.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                val timeFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm:ss") }
                auditEntries.take(50).forEach { entry ->
                    Text(
                        "${timeFormat.format(Date(entry.timestampEpochMs))}  ${entry.toolName}  " +
                            (if (entry.ok) entry.message else "${entry.errorCode ?: "error"}: ${entry.message}"),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (entry.ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    TooltipTextButton(onClick = onOpenConfig, tooltip = "Show Ipek's data folder") { Text("Open data folder") }
                    TooltipTextButton(onClick = onOpenLogs, tooltip = "Show Ipek's logs folder") { Text("Open logs folder") }
                }
            }
        }
    }
}

/** The connect buttons and token actions, each copying what the controller builds. */
@Composable
private fun McpClientActions(analyticsTracker: AnalyticsTracker, controller: IpekMcpController = koinInject()) {
    fun copy(buttonId: String, text: String?) {
        analyticsTracker.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(AnalyticsKey.BUTTON_ID.key to buttonId, AnalyticsKey.SCREEN.key to NavItem.Settings.route),
        )
        text?.let(::copyToClipboard)
    }
    McpConnectionActions(
        onCopyClaudeConfig = { copy(AiTool.CLAUDE_CODE.copyCommand, controller.currentClaudeCodeConnectionPrompt()) },
        onCopyCodexConfig = { copy(AiTool.CODEX.copyCommand, controller.currentCodexConnectionPrompt()) },
        onCopyOtherClientDetails = { copy("copy_mcp_connection_details", controller.currentGenericConnectionDetails()) },
        onCopyToken = { copy("copy_mcp_token", controller.currentBearerToken()) },
        onRegenerateToken = controller::regenerateToken,
        onRevokeToken = controller::revokeToken,
    )
}

@Composable
private fun SwitchRow(
    label: String,
    description: String?,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            description?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
