package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.mcp.IpekMcpConnectionTracker
import com.quameren.desktop.mcp.IpekMcpController
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.plan.ProjectSetupProgress
import com.quameren.desktop.plan.ProjectDocument
import com.quameren.desktop.plan.ProjectDocumentLink
import com.quameren.desktop.ui.components.AiClient
import com.quameren.desktop.ui.navigation.AiConnectionStatus
import com.quameren.desktop.ui.navigation.ConnectionStatus
import com.quameren.desktop.ui.navigation.IpekMarkdown
import com.quameren.desktop.ui.navigation.SafeExternalLinks
import com.quameren.desktop.ui.navigation.copyToClipboard
import com.quameren.desktop.ui.screens.recordings.ActionsRow
import com.quameren.desktop.ui.screens.recordings.ConnectAiButtonContent
import com.quameren.desktop.ui.screens.recordings.OpenQuestionsColumn
import com.quameren.desktop.ui.screens.recordings.PlanRecordingPill
import com.quameren.desktop.ui.screens.recordings.ProjectDetailsToggle
import com.quameren.desktop.ui.theme.AppColors
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The Overview screen (route `plan`): the project document your AI maintains, what the project
 * holds (dashboards, schedules) and the changes awaiting review. [onExport], [onAddPackage] and
 * [onImportPlan] fill the overflow menu; with all three null it is not shown. [onOpenWorkflows] and
 * [onOpenDashboard] show the guide's "Open Workflows" and "Open Dashboard" buttons. A workflow,
 * dashboard or worker link in the document goes to [onOpenItem]; when it answers false the
 * screen says the item is no longer available. Without a document, or with the guide switched
 * on, the start guide stands in the document's place: its connect step copies [mcp]'s prompt for
 * [project], [onOpenSettings] and [onOpenAutomations] open the AI connection settings and the
 * Automation Center, and its steps follow the AI connection, the document, the recordings,
 * [workflowProgress] and the project's dashboards and schedules.
 */
@Composable
fun OverviewScreen(
    viewModel: PlanViewModel = koinInject(),
    onExport: (() -> Unit)? = null,
    onAddPackage: (() -> Unit)? = null,
    onImportPlan: (() -> Unit)? = null,
    onOpenWorkflows: (() -> Unit)? = null,
    onOpenDashboard: (() -> Unit)? = null,
    onOpenItem: suspend (ProjectDocumentLink) -> Boolean = { false },
    onOpenAutomations: (() -> Unit)? = null,
    onOpenSettings: () -> Unit = {},
    workflowProgress: OverviewWorkflowProgress = OverviewWorkflowProgress(),
    mcp: IpekMcpController? = null,
    connections: IpekMcpConnectionTracker? = null,
    project: Project? = null,
) {
    val state by viewModel.state.collectAsState()
    val error = remember { mutableStateOf<String?>(null) }
    val check = rememberUpdatedState(onOpenItem)
    val scope = rememberCoroutineScope()
    // Every visit reloads the document, activity and summary of the open project.
    LaunchedEffect(viewModel) { viewModel.refreshFolderState() }
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()).testTag("overview-screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Project document", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            PlanRecordingPill(state, viewModel)
            if (state.documentText != null) Text("Guide", style = MaterialTheme.typography.labelMedium)
            PlanActionsRowContent(state.documentText != null, state.showGuide, viewModel, null).content(this)
            // "Add recording" opens Recordings; the menu holds the actions the caller hands in.
            with(ActionsRow(false, false, viewModel, onExport, onAddPackage, onImportPlan)) { drawActions() }
        }
        if (!state.hasActiveProject) {
            Text("Open a project to see its document.", style = MaterialTheme.typography.bodyMedium)
            return@Column
        }
        state.documentTimestamp?.let {
            Text("Last updated ${formatStamp(it)}", style = MaterialTheme.typography.labelMedium)
        }
        val document = state.documentText
        val guide = document == null || state.showGuide
        if (guide) {
            val colors = GuideColors(AppColors.accent, AppColors.statusOkText, MaterialTheme.colorScheme.onSurface)
            val status = aiConnectionStatus(mcp, connections)
            val hasRun = workflowProgress.lastSuccessAt != null
            val connected = status.level == ConnectionStatus.ACTIVE || status.level == ConnectionStatus.IDLE
            // The step the guide points at: connect, describe, build the workflow, or none.
            val step = when {
                document == null && !connected -> 1
                document == null -> 2
                !hasRun -> 3
                else -> 0
            }
            val copied = remember { mutableStateOf<AiClient?>(null) }
            val connect = { client: AiClient -> mcp?.let { connectPrompt(it, client, project) }?.let { copyToClipboard(it); copied.value = client } }
            val setup = ProjectSetupProgress(state.summary.dashboards, state.summary.schedules)
            showStepperBody({ ConnectAiButtonContent(step != 1, status, onOpenSettings, colors).render() }) {
                with(ConnectAiSection(step != 1, status, { connect(AiClient.CLAUDE_CODE) }, { connect(AiClient.CODEX) }, copied.value, copied, colors, onOpenSettings)) { renderConnectSection() }
            }
            val describe = { copyToClipboard(DESCRIBE_PROMPT); viewModel.copyHandoff("guide_describe") }
            with(OverviewGuideColumn(document != null, { viewModel.setShowGuide(false) }, colors, step, describe, remember { mutableStateOf(false) }, remember(viewModel) { PlanNoArgRef(viewModel) }, state.recordings.size)) { Content() }
            showStepperBody({ onOpenWorkflows?.let { OpenWorkflowsButton(it, step).Content() } }) {
                with(WorkflowStatusContent(colors, step, hasRun, workflowProgress, hasRun, { copyToClipboard(BUILD_PROMPT); viewModel.copyHandoff("guide_build") })) { Content() }
            }
            showStepperBody({ onOpenDashboard?.let { OpenDashboardButton(it).Content() } }) {
                GuideAnalyzeSection(setup.activeDashboards.isNotEmpty(), setup, colors, remember { mutableStateOf(false) }).renderAnalyzeSection(this)
            }
            showStepperBody({ onOpenAutomations?.let { GuideOpenAutomationsButton(it).renderOpenAutomationsButton() } }) {
                GuideScheduleSection(setup.activeAutomations.isNotEmpty(), setup, colors, remember { mutableStateOf(false) }).renderScheduleSection(this)
            }
        } else {
            SafeExternalLinks {
                // ipek://recording links open that recording at their moment; other links go on
                // to the external-link handler.
                val outer = LocalUriHandler.current
                val handler = remember(outer, viewModel) { DocumentLinkHandler(outer, viewModel) { link -> scope.launch { AvailabilityCheckCoroutine(link, check, error).checkAvailability() } } }
                val parsed = remember(document) { ProjectDocument.parse(document) }
                CompositionLocalProvider(LocalUriHandler provides handler) {
                    parsed.overview?.let { IpekMarkdown(it, MaterialTheme.colorScheme.onSurface) }
                    OpenQuestionsColumn(
                        hasQuestions = parsed.questions != null,
                        question = parsed,
                        viewModel = viewModel,
                        color = MaterialTheme.colorScheme.onSurface,
                    ).drawOpenQuestions()
                    if (parsed.details.isNotBlank()) {
                        ProjectDetailsToggle(viewModel, state.activity.detailsExpanded ?: false, parsed).drawDetailsToggle()
                    }
                }
            }
        }
        if (!guide && (onOpenWorkflows != null || onOpenDashboard != null)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                onOpenWorkflows?.let { OpenWorkflowsButton(it, selectedStep = 0).Content() }
                onOpenDashboard?.let { OpenDashboardButton(it).Content() }
            }
        }
        if (!guide && state.summary.dashboards.isNotEmpty()) {
            Text("Dashboards: " + state.summary.dashboards.joinToString(", "), style = MaterialTheme.typography.bodyMedium)
        }
        if (!guide && state.summary.schedules.isNotEmpty()) {
            Text("Schedules: " + state.summary.schedules.joinToString(", "), style = MaterialTheme.typography.bodyMedium)
        }
        val activity = state.activity
        Text("Changes awaiting review", style = MaterialTheme.typography.titleMedium)
        when {
            activity.scanError -> Text("Changes could not be read.", style = MaterialTheme.typography.bodyMedium)
            activity.pending.isEmpty() -> Text("None.", style = MaterialTheme.typography.bodyMedium)
            else -> activity.pending.forEach { item ->
                Text("${item.title} (${item.kind}, ${item.action})", style = MaterialTheme.typography.bodyMedium)
            }
        }
        activity.lastReviewedAt?.let {
            Text("Last reviewed ${formatStamp(it)}", style = MaterialTheme.typography.labelMedium)
        }
        SubtitleRowContent(state, error, viewModel).content()
    }
}

/** The AI pill's connection state: the MCP controller's switch and the client last seen. */
@Composable
private fun aiConnectionStatus(mcp: IpekMcpController?, connections: IpekMcpConnectionTracker?): AiConnectionStatus {
    if (mcp == null || connections == null) return AiConnectionStatus(ConnectionStatus.NOT_CONNECTED)
    val runtime by mcp.state.collectAsState()
    val current by connections.current.collectAsState()
    val lastSeen by connections.lastSeen.collectAsState()
    return AiConnectionStatus.fromConnections(runtime.enabled, current, lastSeen, System.currentTimeMillis())
}

/**
 * The connect step's prompt for [client]: turns the AI connection on when it is off, then builds
 * the prompt with the live endpoint and token, naming [project]; null when the server has none.
 */
internal fun connectPrompt(mcp: IpekMcpController, client: AiClient, project: Project?): String? {
    if (!mcp.state.value.enabled) mcp.enable()
    return if (client == AiClient.CLAUDE_CODE) mcp.currentClaudeCodeConnectionPrompt(project) else mcp.currentCodexConnectionPrompt(project)
}

private const val DESCRIBE_PROMPT = "Let's plan an automation in my open Ipek project. Ask me what I want to automate and " +
    "about anything unclear, then write the plan in its Project document."

private const val BUILD_PROMPT = "Build the workflow that my Ipek Project document describes, and test-run every step."

private fun formatStamp(epochMs: Long): String =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epochMs))

/**
 * Opens `ipek://recording/<id>?t=<ms>` links in the Recordings screen and hands the other ipek://
 * links to [openItem]; links that are not ipek:// go to [outer].
 */
private class DocumentLinkHandler(
    private val outer: UriHandler,
    private val viewModel: PlanViewModel,
    private val openItem: (ProjectDocumentLink) -> Unit,
) : UriHandler {
    override fun openUri(uri: String) {
        val link = ProjectDocumentLink.parse(uri)
        when {
            link?.kind == ProjectDocumentLink.LinkKind.RECORDING -> viewModel.openRecording(link.id, position = link.timeMs)
            link == null -> outer.openUri(uri)
            else -> openItem(link)
        }
    }
}
