/*
 * Renders the builder's center panel as a column: a tab row, an optional status line, and one of
 * three pages chosen by the active tab, which are a detail editor for the focused worker or flow
 * control, the workflow canvas, or the execution logs. WorkflowPanel holds only UI-local state:
 * the selected tab name, the worker waiting in a save-as-template dialog, and the fetched plugin
 * package list with the version maps derived from it. Everything else arrives as parameters, and
 * most actions are forwarded through callbacks to FlowControlEditorPanel, WorkflowWorkersPage,
 * WorkflowCanvasPage or LogsPanel. A caller switches tabs by setting requestedPage, and the panel
 * calls onRequestedPageConsumed once that request is applied. The remaining helpers compute the
 * logs-tab indicator, read and write MutableState holders, forward picker results, or resolve ids
 * to objects before calling a callback.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics as DefaultAnalyticsTracker
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStorageInfo
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowStep
import com.quameren.desktop.domain.usecases.builder.toRunSummary
import com.quameren.desktop.ui.common.modifiers.automationTag
import com.quameren.desktop.ui.spotlight.spotlightTarget
import com.quameren.desktop.ui.screens.builder.DetailDraft
import com.quameren.desktop.ui.screens.builder.FocusedNode
import com.quameren.desktop.ui.screens.builder.canvas.CanvasNode
import com.quameren.desktop.ui.screens.builder.canvas.CanvasViewport
import com.quameren.desktop.ui.screens.builder.canvas.WorkflowCanvasPage
import com.quameren.desktop.ui.screens.builder.canvas.rememberCanvasViewport
import com.quameren.desktop.ui.screens.workflow.SelectionTarget
import com.quameren.desktop.ui.theme.AppColors
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.IndexedWorkerPluginPackage
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import com.quameren.desktop.workerplugins.packages.resolvedBuiltVersion
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * Builder panel with the workflow, canvas and execution-log tabs.
 */
@Composable
public fun WorkflowPanel(
    executableWorkflow: Workflow?,
    isRunning: Boolean,
    workerStates: Map<String, WorkerExecutionState>,
    statusMessage: String?,
    error: String?,
    logs: List<UiLogEntry> = emptyList(),
    availableTags: Set<String> = emptySet(),
    activeFilters: Set<String> = emptySet(),
    logsContextLabel: String? = "Live workflow logs",
    canClearLogs: Boolean = true,
    getTagColor: (String) -> Color = { Color.Unspecified },
    onToggleFilter: (String) -> Unit = {},
    onClearLogs: () -> Unit = {},
    onCopyAllLogs: () -> Unit = {},
    onRunWorkflow: () -> Unit,
    onAutomateWorkflow: () -> Unit = {},
    onStopWorkflow: () -> Unit,
    workerTypeRegistry: WorkerTypeRegistry = koinInject(),
    workerPluginManager: WorkerPluginManager = koinInject(),
    workerPluginPackageManager: WorkerPluginPackageManager = koinInject(),
    analyticsService: AnalyticsTracker = DefaultAnalyticsTracker,
    onClearError: () -> Unit,
    onRenameWorkflow: (String) -> Unit = {},
    onAddWorker: (String) -> Unit = {},
    onAddStaticFile: (String) -> Unit = {},
    onAddStaticFolder: (String) -> Unit = {},
    onDropSourcesOnCanvas: (List<String>, Float, Float) -> Unit = { _, _, _ -> },
    onAssignRunStart: (String) -> Unit = {},
    onUseWorkflowStart: () -> Unit = {},
    runManifests: List<WorkflowRunManifest> = emptyList(),
    runSummaries: List<WorkflowRunSummary> = emptyList(),
    runStorageInfos: List<WorkflowRunStorageInfo> = emptyList(),
    unreadableRuns: Map<String, String> = emptyMap(),
    runHistoryTotalCount: Int = 0,
    runHistoryHasOlder: Boolean = false,
    runHistoryLoading: Boolean = false,
    selectedCanvasRunId: String? = null,
    pinnedArtifacts: List<PinnedArtifact> = emptyList(),
    onSelectCanvasRun: (String) -> Unit = {},
    onLoadOlderRuns: () -> Unit = {},
    onPinOutputPort: (String, String, String) -> Unit = { _, _, _ -> },
    onMarkPrimaryOutput: (String, String) -> Unit = { _, _ -> },
    onClearPrimaryOutput: () -> Unit = {},
    onPromoteOutputPort: (String, String, String) -> Unit = { _, _, _ -> },
    onOpenWorkerLogs: (String) -> Unit = {},
    onWorkerConfigOpened: (String) -> Unit = {},
    focusedNode: FocusedNode? = null,
    detailDraft: DetailDraft? = null,
    onControlFocused: (String) -> Unit = {},
    onUpdateRouteDraft: (WorkflowControl.Route) -> Unit = {},
    onPreviewRoute: () -> Unit = {},
    onSaveRoute: () -> Unit = {},
    onReloadRouteDraft: () -> Unit = {},
    onRebaseRouteDraft: () -> Unit = {},
    onDiscardDetailDraft: () -> Unit = {},
    onConnectRoutePathToWorker: (String, String, String) -> Unit = { _, _, _ -> },
    onConnectJoinToWorker: (String, String) -> Unit = { _, _ -> },
    onCreateExclusiveInputGroup: (ControlFlowStep) -> Unit = {},
    onRemoveExclusiveInputGroup: (String) -> Unit = {},
    onAddControlConnection: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    onRemoveControlConnection: (String) -> Unit = {},
    onDeleteRoute: (String, Boolean) -> Unit = { _, _ -> },
    onAssignControlRunStart: (String) -> Unit = {},
    onAddPortConnection: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    onBindFileToInput: (String, String, String) -> Unit = { _, _, _ -> },
    onBindFilesToInput: (String, String, List<String>) -> Unit = { _, _, _ -> },
    onBindFolderToInput: (String, String, String) -> Unit = { _, _, _ -> },
    onBindFoldersToInput: (String, String, List<String>) -> Unit = { _, _, _ -> },
    onBindPinnedArtifactToInput: (String, String, String) -> Unit = { _, _, _ -> },
    onBindPinnedArtifactsToInput: (String, String, List<String>) -> Unit = { _, _, _ -> },
    onBindMixedSourcesToInput: (String, String, List<String>, List<String>, List<String>) -> Unit = { _, _, _, _, _ -> },
    onAppendDirectSourcesToInput: (String, String, List<String>, List<String>, List<String>) -> Unit = { _, _, _, _, _ -> },
    onUnpinArtifact: (PinnedArtifact) -> Unit = {},
    onMoveCanvasItem: (String, Float, Float) -> Unit = { _, _, _ -> },
    onMoveCanvasWorker: (String, Float, Float) -> Unit = { _, _, _ -> },
    onMoveCanvasControl: (String, Float, Float) -> Unit = { _, _, _ -> },
    onMoveBoundSource: (String, String, Boolean, String, Float, Float) -> Unit = { _, _, _, _, _, _ -> },
    onMoveRunCanvasItem: (CanvasNode, Float, Float) -> Unit = { _, _, _ -> },
    onMoveOutputArtifact: (String, String, String, Float, Float) -> Unit = { _, _, _, _, _ -> },
    onCanvasViewportCenterChanged: (Float, Float) -> Unit = { _, _ -> },
    onCanvasZoomLevelChanged: (Float) -> Unit = {},
    canvasViewState: CanvasViewport? = null,
    onRemoveCanvasItem: (String) -> Unit = {},
    onRemoveInputBinding: (String, String) -> Unit = { _, _ -> },
    onRemoveDirectInputSource: (String, String, String, String, String, PinnedArtifactRef) -> Unit = { _, _, _, _, _, _ -> },
    onRemovePortConnection: (String, String, String, String) -> Unit = { _, _, _, _ -> },
    onOpenPath: (String) -> Unit = {},
    onRetryFailedItems: ((String, String) -> Unit)? = null,
    onShowItemLogs: ((String, String) -> Unit)? = null,
    onRevealPath: (String) -> Unit = {},
    onDeleteWorker: (String) -> Unit = {},
    onSwitchWorkerVersion: (String, Int) -> Unit = { _, _ -> },
    onConfigUpdate: (String, WorkerConfig) -> Unit = { _, _ -> },
    onSelectFile: ((List<ArtifactFormat>, (String) -> Unit) -> Unit)? = null,
    onSelectFolder: (((String) -> Unit) -> Unit)? = null,
    onInvokeUIOperation: (suspend (String, String, Map<String, Any?>) -> Result<Any?>)? = null,
    onOpenWorkerInBuilder: (WorkerInstance) -> Unit = {},
    onOpenLibrary: () -> Unit = {},
    onOpenFlowControls: () -> Unit = {},
    onViewWorkerInLibrary: (WorkerInstance) -> Unit = {},
    projectPath: String? = null,
    templates: List<WorkerTemplate> = emptyList(),
    onSaveWorkerAsTemplate: ((WorkerInstance, String) -> Unit)? = null,
    onAddWorkerFromTemplate: ((WorkerTemplate) -> Unit)? = null,
    onDeleteTemplate: ((String) -> Unit)? = null,
    workflowTemplates: List<WorkflowTemplate> = emptyList(),
    onSaveWorkflowAsTemplate: ((String, String, Boolean, String) -> Unit)? = null,
    requestedPage: WorkflowPanelState? = null,
    onRequestedPageConsumed: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // A non-null value opens SaveWorkerAsTemplateDialog further down. The workers page and the
    // canvas set it through their save-as-template requests, and the dialog clears it on dismiss
    // and on confirm. It uses plain remember, so it is not restored by the saved-state mechanism
    // the way the selected tab is.
    var templateWorker by remember { mutableStateOf<WorkerInstance?>(null) }
    // The tab is kept as its enum name string so rememberSaveable can store it. Every writer in
    // this function assigns a WorkflowTab name, or the equivalent literal in the LaunchedEffect
    // below.
    var selectedTabName by rememberSaveable { mutableStateOf(WorkflowTab.WORKFLOW.name) }
    // Each id is null unless focusedNode is of the matching SelectionTarget subtype. When nothing
    // is focused, both are null, and the panel then falls back to the worker page with the prompt
    // to pick a worker.
    val focusedWorkerId = (focusedNode as? SelectionTarget.Worker)?.workerId
    val focusedControlId = (focusedNode as? SelectionTarget.Control)?.controlId
    // Maps the stored name back to an entry, falling back to WORKFLOW when it matches none. For
    // example, "CANVAS" gives CANVAS, while any unknown string gives WORKFLOW.
    val activeTab = WorkflowTab.entries.firstOrNull { it.name == selectedTabName } ?: WorkflowTab.WORKFLOW

    // Without loaded summaries, the summaries are derived from the run manifests.
    val runSummaryList = remember(runSummaries, runManifests) {
        // The list is recomputed only when the runSummaries or runManifests argument changes. A
        // non-empty runSummaries always wins, even if runManifests holds runs that it lacks.
        runSummaries.ifEmpty { runManifests.map { it.toRunSummary() } }
    }

    // Switches to the tab an external caller asked for, then reports the request as handled.
    LaunchedEffect(requestedPage) {
        // A null request is ignored. The effect restarts only when requestedPage changes, so the
        // caller has to reset it after onRequestedPageConsumed for a repeat request of the same
        // page to fire again.
        val page = requestedPage ?: return@LaunchedEffect
        // The strings must equal WorkflowTab entry names; otherwise the lookup on activeTab
        // silently falls back to WORKFLOW. The WORKERS request maps to the WORKFLOW tab.
        selectedTabName = when (page) {
            WorkflowPanelState.WORKERS -> "WORKFLOW"
            WorkflowPanelState.CANVAS -> "CANVAS"
            WorkflowPanelState.EXECUTION_LOGS -> "EXECUTION_LOGS"
        }
        // This runs after the tab name is written, so the caller learns about the switch only once
        // it has taken effect in state.
        onRequestedPageConsumed()
    }

    // A viewport passed in by the caller wins. Otherwise a local one is remembered from the
    // workflow id, its stored zoom and its camera center, with zoom 1.0f when there is no workflow
    // or no stored zoom.
    val canvasViewport = canvasViewState ?: rememberCanvasViewport(
        executableWorkflow?.id,
        executableWorkflow?.canvasZoom ?: 1.0f,
        executableWorkflow?.canvasCameraCenter
    )
    val coroutineScope = rememberCoroutineScope()
    // This holds a short-lived notice string. The block at the top of the column clears it three
    // seconds after each new value.
    var lastExportStatus by remember { mutableStateOf<String?>(null) }
    workerPluginManager.loadedPlugins.collectAsState()
    val packageRefreshToken by remember { mutableStateOf(0) }
    // Each new library revision is a new key for produceState below, which restarts the package
    // load.
    val libraryRevision by workerPluginPackageManager.libraryRevision.collectAsState()

    // This starts as an empty list and is replaced once listPackagesWithBundledInstalled returns.
    // Until then both version maps are empty. The load restarts whenever packageRefreshToken or
    // libraryRevision changes.
    val pluginPackages by produceState(
        initialValue = emptyList<IndexedWorkerPluginPackage>(),
        packageRefreshToken,
        libraryRevision
    ) {
        value = workerPluginPackageManager.listPackagesWithBundledInstalled()
    }
    // Built version numbers per worker plugin, ascending.
    val builtVersionsByPlugin = remember(pluginPackages) {
        // Keyed by workerPluginId; if two packages share an id, associate keeps the later one. For
        // example, versions 3 (BUILT), 2 (not built) and 1 (BUILT) give [1, 3].
        pluginPackages.associate { pluginPackage ->
            pluginPackage.manifest.workerPluginId to pluginPackage.manifest.versions
                .filter { it.status == WorkerPluginVersionStatus.BUILT }
                .map { it.versionNumber }
                .sorted()
        }
    }
    // Resolves one built version per plugin and passes the map on as the workers page's
    // latestBuiltVersionByPlugin and to the canvas. Only plugins present in builtVersionsByPlugin
    // get an entry.
    val resolvedVersionsByPlugin = remember(pluginPackages, builtVersionsByPlugin) {
        // This is built from the same package list, so the lookup below misses only when the
        // latest version itself is absent.
        val latestVersions = pluginPackages.associate {
            it.manifest.workerPluginId to it.manifest.latestVersion
        }
        // When no latest version is found, Int.MAX_VALUE is passed to resolvedBuiltVersion in its
        // place. When resolvedBuiltVersion returns null, the entry becomes 0.
        builtVersionsByPlugin.mapValues { (pluginId, versions) ->
            resolvedBuiltVersion(latestVersions[pluginId] ?: Int.MAX_VALUE, versions) ?: 0
        }
    }

    Column(modifier = modifier.testTag("workflow_panel")) {
        // The effect is keyed on the notice text, so a new notice restarts the three-second timer.
        // Clearing the notice removes the effect from composition and cancels a pending delay.
        lastExportStatus?.let { notice ->
            LaunchedEffect(notice) {
                delay(3000L)
                lastExportStatus = null
            }
        }

        // The dialog stays composed while templateWorker is non-null. On confirm it calls
        // onSaveWorkerAsTemplate when that callback exists and then closes. When the callback is
        // null, confirm only closes the dialog.
        templateWorker?.let { worker ->
            SaveWorkerAsTemplateDialog(
                worker,
                { templateWorker = null },
                { name ->
                    onSaveWorkerAsTemplate?.invoke(worker, name)
                    // Cleared after the callback, so the callback still receives the captured
                    // worker.
                    templateWorker = null
                }
            )
        }

        // Picks the first tab's label. An orphaned draft shows "Details". A focused control shows
        // "Join", or "Route" or "Condition" for a route, or "Details" when the id matches no
        // control. With no focused control the label is "Worker".
        val panelTitle = if (detailDraft?.orphaned == true) {
            "Details"
        } else if (focusedControlId != null) {
            when (executableWorkflow?.controls?.firstOrNull { it.id == focusedControlId }) {
                is WorkflowControl.Route -> {
                    // This is reached only after the lookup above found a Route with this id, so
                    // first and the cast hold. It runs against the same workflow instance within
                    // this composition.
                    val route = executableWorkflow!!.controls.first { it.id == focusedControlId } as WorkflowControl.Route
                    // Exactly one path with a predicate makes it a "Condition". For example,
                    // predicates [p, null] count 1 and give "Condition", while [p, q] count 2 and
                    // give "Route"; so do zero predicates.
                    if (route.paths.count { it.predicate != null } == 1) "Condition" else "Route"
                }
                is WorkflowControl.Join -> "Join"
                null -> "Details"
            }
        } else {
            "Worker"
        }

        // The last element of runSummaryList is passed as the latest run status, or null when the
        // list is empty. A non-null error also counts toward the indicator.
        WorkflowCenterTabs(
            activeTab,
            panelTitle,
            isRunning,
            runSummaryList.lastOrNull()?.status,
            error != null,
            { tab ->
                if (tab == WorkflowTab.WORKFLOW && activeTab != WorkflowTab.WORKFLOW) {
                    // Only a switch into WORKFLOW from another tab re-announces the focused
                    // worker. Clicking WORKFLOW while already on it does not, and with no focused
                    // worker nothing is sent.
                    focusedWorkerId?.let(onWorkerConfigOpened)
                }
                // Runs after the notification on every click, including a click on the tab that is
                // already active.
                selectedTabName = tab.name
            }
        )

        HorizontalDivider()

        // The tab's status: what its last action or run did, or why it did not start.
        statusMessage?.let {
            // When statusMessage is null, no row is composed, so the page below gains that height.
            Text(
                it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }

        // Each branch gives its page Modifier.weight(1f), so the page fills the column height left
        // below the tab row, the divider and the optional status line.
        when (activeTab) {
            WorkflowTab.WORKFLOW -> {
                // The orphaned check comes first, so it wins over a focused control or worker,
                // matching the "Details" title above.
                if (detailDraft?.orphaned == true) {
                    // The control behind the open draft no longer exists in the workflow.
                    Box(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "This flow control was deleted outside the editor.",
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                text = "Your unsaved draft was preserved and has not been applied to the workflow.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            // This only calls the caller's handler. The view stays until the
                            // caller supplies a detailDraft that is no longer orphaned.
                            Button(onClick = onDiscardDetailDraft) {
                                Text("Discard draft")
                            }
                        }
                    }
                } else if (focusedControlId != null && executableWorkflow != null) {
                    // This is the manifest of the run chosen on the canvas. It is null when no run
                    // is selected or when that id is not among runManifests.
                    val selectedManifest = runManifests.firstOrNull { it.runId == selectedCanvasRunId }
                    // Adapts the two-argument file picker to the one-argument shape the control
                    // editor takes, always passing an empty format list. The result is null when
                    // no file picker was supplied.
                    val selectFileForControl: (((String) -> Unit) -> Unit)? = onSelectFile?.let { selectFile ->
                        { onPicked: (String) -> Unit -> selectFile(emptyList(), onPicked) }
                    }
                    FlowControlEditorPanel(
                        executableWorkflow,
                        focusedControlId,
                        detailDraft,
                        isRunning,
                        selectedManifest,
                        pinnedArtifacts,
                        workerTypeRegistry,
                        projectPath,
                        onUpdateRouteDraft,
                        onPreviewRoute,
                        onSaveRoute,
                        onReloadRouteDraft,
                        onRebaseRouteDraft,
                        onConnectRoutePathToWorker,
                        onConnectJoinToWorker,
                        onCreateExclusiveInputGroup,
                        onRemoveExclusiveInputGroup,
                        onRemoveControlConnection,
                        onDeleteRoute,
                        onAssignControlRunStart,
                        selectFileForControl,
                        onSelectFolder,
                        onOpenPath,
                        Modifier.weight(1f)
                    )
                } else {
                    // Wraps the package manager so the worker page can fetch a plugin's readme by
                    // id from a coroutine when it needs it.
                    val readPackageReadme: suspend (String) -> String? = { pluginId ->
                        workerPluginPackageManager.readPackageReadme(pluginId)
                    }
                    // Setting templateWorker opens the save-as-template dialog at the top of this
                    // column.
                    val onRequestSaveAsTemplate: (WorkerInstance) -> Unit = { worker -> templateWorker = worker }
                    // This page shows only the focused worker. The text prompt appears when no
                    // worker is focused or the id is no longer in the workflow.
                    WorkflowWorkersPage(
                        executableWorkflow,
                        isRunning,
                        workerStates,
                        workerTypeRegistry,
                        focusedWorkerId,
                        onSwitchWorkerVersion,
                        onConfigUpdate,
                        onSelectFile,
                        onSelectFolder,
                        onInvokeUIOperation,
                        onOpenWorkerInBuilder,
                        onViewWorkerInLibrary,
                        readPackageReadme,
                        onSaveWorkerAsTemplate,
                        onRequestSaveAsTemplate,
                        builtVersionsByPlugin,
                        resolvedVersionsByPlugin,
                        projectPath,
                        runSummaryList,
                        selectedCanvasRunId,
                        onOpenPath,
                        onRetryFailedItems,
                        onShowItemLogs,
                        Modifier.weight(1f)
                    )
                }
            }

            WorkflowTab.CANVAS -> {
                // These flags tell the canvas whether pickers exist, because the two picker
                // lambdas passed below are always non-null and simply do nothing when onSelectFile
                // or onSelectFolder is null.
                val canSelectFile = onSelectFile != null
                val canSelectFolder = onSelectFolder != null
                val canvasModifier = Modifier.weight(1f)
                // Arguments are positional, and many neighbours share a function type, such as
                // (String, String, String) -> Unit. Swapping two of them still compiles, so their
                // order must follow WorkflowCanvasPage's parameter list. The inline lambdas look
                // up workers and pinned artifacts by id, and an unknown id does nothing.
                WorkflowCanvasPage(
                    executableWorkflow,
                    isRunning,
                    workerStates,
                    error,
                    workerTypeRegistry,
                    projectPath,
                    runManifests,
                    runSummaryList,
                    runStorageInfos,
                    unreadableRuns,
                    runHistoryTotalCount,
                    runHistoryHasOlder,
                    runHistoryLoading,
                    selectedCanvasRunId,
                    pinnedArtifacts,
                    builtVersionsByPlugin,
                    resolvedVersionsByPlugin,
                    onAssignRunStart,
                    onSwitchWorkerVersion,
                    onUseWorkflowStart,
                    onSelectCanvasRun,
                    onLoadOlderRuns,
                    onRenameWorkflow,
                    workflowTemplates,
                    onSaveWorkflowAsTemplate,
                    onOpenLibrary,
                    onOpenFlowControls,
                    { onSelectFile?.invoke(emptyList(), onAddStaticFile) },
                    { onSelectFolder?.invoke(onAddStaticFolder) },
                    onDropSourcesOnCanvas,
                    canSelectFile,
                    canSelectFolder,
                    onRunWorkflow,
                    onAutomateWorkflow,
                    onStopWorkflow,
                    onPinOutputPort,
                    onPromoteOutputPort,
                    onMarkPrimaryOutput,
                    onClearPrimaryOutput,
                    { workerId: String ->
                        selectedTabName = WorkflowTab.WORKFLOW.name
                        // The tab is set to WORKFLOW before the caller is told which worker to
                        // open, so the detail page is showing when the focus arrives.
                        onWorkerConfigOpened(workerId)
                    },
                    { controlId: String ->
                        selectedTabName = WorkflowTab.WORKFLOW.name
                        // Same order as for workers: switch to the detail tab first, then report
                        // the focused control.
                        onControlFocused(controlId)
                    },
                    { workerId: String ->
                        onOpenWorkerLogs(workerId)
                        // Here the order is reversed: the caller is asked to show the worker's
                        // logs first, then the logs tab becomes active.
                        selectedTabName = WorkflowTab.EXECUTION_LOGS.name
                    },
                    { workerId: String ->
                        executableWorkflow?.workers?.firstOrNull { it.id == workerId }?.let(onOpenWorkerInBuilder)
                    },
                    { workerId: String ->
                        executableWorkflow?.workers?.firstOrNull { it.id == workerId }?.let(onViewWorkerInLibrary)
                    },
                    onAddPortConnection,
                    onAddControlConnection,
                    onRemoveControlConnection,
                    onBindFileToInput,
                    onBindFilesToInput,
                    onBindFolderToInput,
                    onBindFoldersToInput,
                    onBindPinnedArtifactToInput,
                    onBindPinnedArtifactsToInput,
                    onBindMixedSourcesToInput,
                    onAppendDirectSourcesToInput,
                    onMoveCanvasItem,
                    onMoveCanvasWorker,
                    onMoveCanvasControl,
                    onMoveBoundSource,
                    onMoveRunCanvasItem,
                    onMoveOutputArtifact,
                    onCanvasViewportCenterChanged,
                    onCanvasZoomLevelChanged,
                    onRemoveCanvasItem,
                    onRemoveInputBinding,
                    onRemoveDirectInputSource,
                    onRemovePortConnection,
                    onDeleteWorker,
                    { workerId: String ->
                        executableWorkflow?.workers?.firstOrNull { it.id == workerId }?.let { templateWorker = it }
                    },
                    { artifactId: String ->
                        pinnedArtifacts.firstOrNull { it.id == artifactId }?.let(onUnpinArtifact)
                    },
                    onOpenPath,
                    onRevealPath,
                    onClearError,
                    canvasViewport,
                    canvasModifier,
                    analyticsService
                )
            }

            WorkflowTab.EXECUTION_LOGS -> {
                // A null label falls back to the same text as the parameter default, so passing
                // null and omitting the argument look the same.
                LogsPanel(
                    logs,
                    availableTags,
                    activeFilters,
                    logsContextLabel ?: "Live workflow logs",
                    canClearLogs,
                    getTagColor,
                    onToggleFilter,
                    onClearLogs,
                    onCopyAllLogs,
                    Modifier.weight(1f).automationTag("builder_logs_panel")
                )
            }
        }
    }
}

/**
 * Tab row for workflow center pages.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun WorkflowCenterTabs(
    selectedPage: WorkflowTab,
    workflowPageLabel: String,
    isRunning: Boolean,
    latestRunStatus: WorkflowRunStatus?,
    hasWorkflowError: Boolean,
    onPageSelected: (WorkflowTab) -> Unit,
) {
    // Computed once per recomposition and handed to every tab label, although only the logs tab
    // draws it.
    val indicatorStatus = indicatorStatusOf(isRunning, latestRunStatus, hasWorkflowError)

    // The index is the enum ordinal. This matches because the tabs below are emitted in
    // WorkflowTab.entries order, so reordering entries keeps the highlight correct, but emitting
    // tabs in another order would not.
    SecondaryTabRow(
        selectedTabIndex = selectedPage.ordinal,
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
    ) {
        // Each tab's string doubles as its spotlight target id, and the when is exhaustive, so a
        // new WorkflowTab entry fails to compile until it has a tag.
        WorkflowTab.entries.forEach { tab ->
            val testTag = when (tab) {
                WorkflowTab.WORKFLOW -> "builder_workers_tab"
                WorkflowTab.CANVAS -> "builder_canvas_tab"
                WorkflowTab.EXECUTION_LOGS -> "builder_logs_tab"
            }
            Tab(
                selected = selectedPage == tab,
                onClick = { onPageSelected(tab) },
                modifier = Modifier.spotlightTarget(testTag),
                text = {
                    TabLabel(
                        tab = tab,
                        indicatorStatus = indicatorStatus,
                        workflowPageLabel = workflowPageLabel,
                    )
                },
            )
        }
    }
}

/**
 * Resolves the indicator by precedence: running first, then a workflow error, then the latest
 * run's status. For example, not running with an error and a SUCCEEDED run gives FAILED. Not
 * running, no error and TIMED_OUT gives FAILED. A null status, or one not listed here, gives null
 * and no indicator.
 */
internal fun indicatorStatusOf(
    isRunning: Boolean,
    latestRunStatus: WorkflowRunStatus?,
    hasWorkflowError: Boolean,
): IndicatorStatus? = when {
    isRunning -> IndicatorStatus.RUNNING
    hasWorkflowError -> IndicatorStatus.FAILED
    latestRunStatus == WorkflowRunStatus.SUCCEEDED -> IndicatorStatus.SUCCEEDED
    latestRunStatus == WorkflowRunStatus.PARTIAL_SUCCESS -> IndicatorStatus.PARTIAL_SUCCESS
    latestRunStatus in setOf(
        WorkflowRunStatus.FAILED,
        WorkflowRunStatus.TIMED_OUT,
        WorkflowRunStatus.HUNG,
    ) -> IndicatorStatus.FAILED
    latestRunStatus in setOf(
        WorkflowRunStatus.CANCELLED,
        WorkflowRunStatus.INTERRUPTED,
    ) -> IndicatorStatus.CANCELLED
    else -> null
}

/**
 * A tab's label: the workflow tab shows the page title, the logs tab adds the run indicator.
 */
@Composable
private fun TabLabel(
    tab: WorkflowTab,
    indicatorStatus: IndicatorStatus?,
    workflowPageLabel: String,
) {
    // Label text and indicator sit in one row, 6 dp apart and centered vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            when (tab) {
                // The workflow tab's text is the dynamic title computed in WorkflowPanel, such as
                // "Worker", "Route", "Condition", "Join" or "Details".
                WorkflowTab.WORKFLOW -> workflowPageLabel
                WorkflowTab.CANVAS -> "Canvas"
                WorkflowTab.EXECUTION_LOGS -> "Execution Logs"
            }
        )
        // Only the logs tab draws the indicator, so a failure or a running run is visible from any
        // tab.
        if (tab == WorkflowTab.EXECUTION_LOGS) {
            ExecutionLogsTabIndicator(indicatorStatus)
        }
    }
}

/**
 * Draws the logs-tab indicator. RUNNING shows a 12 dp spinner, and every other status shows an 8
 * dp dot. PARTIAL_SUCCESS and CANCELLED both use statusWarnText, so the two look the same. A null
 * status draws nothing.
 */
@Composable
private fun ExecutionLogsTabIndicator(
    indicatorStatus: IndicatorStatus?,
) {
    when (indicatorStatus) {
        null -> Unit
        IndicatorStatus.RUNNING -> CircularProgressIndicator(
            modifier = Modifier.size(12.dp),
            color = AppColors.statusRunText,
            strokeWidth = 2.dp,
        )
        IndicatorStatus.SUCCEEDED -> Box(
            modifier = Modifier
                .size(8.dp)
                .background(AppColors.statusOkText, CircleShape),
        )
        IndicatorStatus.PARTIAL_SUCCESS -> Box(
            modifier = Modifier
                .size(8.dp)
                .background(AppColors.statusWarnText, CircleShape),
        )
        IndicatorStatus.FAILED -> Box(
            modifier = Modifier
                .size(8.dp)
                .background(AppColors.statusCritText, CircleShape),
        )
        IndicatorStatus.CANCELLED -> Box(
            modifier = Modifier
                .size(8.dp)
                .background(AppColors.statusWarnText, CircleShape),
        )
    }
}

/**
 * Shows the detail editor for the focused worker. With no workflow it shows a "No workflow loaded"
 * message. When no worker matches focusedWorkerId it shows a prompt. Otherwise it shows a
 * LazyColumn holding that single worker's item.
 */
@Composable
private fun WorkflowWorkersPage(
    workflow: Workflow?,
    isRunning: Boolean,
    workerStates: Map<String, EditorState>,
    workerTypeRegistry: WorkerTypeRegistry,
    focusedWorkerId: String?,
    onSwitchWorkerVersion: (instanceId: String, pinVersion: Int) -> Unit,
    onConfigUpdate: (String, WorkerConfig) -> Unit,
    onSelectFile: ((List<ArtifactFormat>, (String) -> Unit) -> Unit)?,
    onSelectFolder: (((String) -> Unit) -> Unit)?,
    onInvokeUIOperation: (suspend (methodName: String, instanceId: String, payload: Map<String, Any?>) -> Result<Any?>)?,
    onOpenWorkerInBuilder: (WorkerInstance) -> Unit,
    onViewWorkerInLibrary: (WorkerInstance) -> Unit,
    loadReadme: suspend (pluginId: String) -> String?,
    onSaveWorkerAsTemplate: ((instance: WorkerInstance, name: String) -> Unit)?,
    onRequestSaveAsTemplate: (WorkerInstance) -> Unit,
    builtVersionsByPlugin: Map<String, List<Int>>,
    latestBuiltVersionByPlugin: Map<String, Int>,
    projectPath: String?,
    runSummaries: List<WorkflowRunSummary>,
    selectedCanvasRunId: String?,
    onOpenPath: (String) -> Unit,
    onRetryFailedItems: ((runId: String, workerInstanceId: String) -> Unit)?,
    onShowItemLogs: ((runId: String, workerInstanceId: String) -> Unit)?,
    modifier: Modifier = Modifier
) {
    // This early branch is what lets the code after the return treat workflow as non-null.
    if (workflow == null) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .testTag("no_workflow_message"),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "No workflow loaded",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        return
    }

    // This is null when no worker is focused, or when the focused id no longer matches any worker,
    // for example after deletion. Both cases show the same prompt.
    val selectedWorker = focusedWorkerId
        ?.let { id -> workflow.workers.firstOrNull { worker -> worker.id == id } }

    if (selectedWorker == null) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .testTag("empty_workflow_message"),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Select a worker from canvas to edit the parameters",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    } else {
        // The bottom padding is 24 dp against 16 dp elsewhere, leaving extra room below the last
        // card.
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .testTag("workers_list"),
            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            addWorkerItem(
                instance = selectedWorker,
                workflow = workflow,
                workerStates = workerStates,
                workerTypeRegistry = workerTypeRegistry,
                builtVersionsByPlugin = builtVersionsByPlugin,
                latestBuiltVersionByPlugin = latestBuiltVersionByPlugin,
                isRunning = isRunning,
                onSwitchWorkerVersion = onSwitchWorkerVersion,
                onConfigUpdate = onConfigUpdate,
                onSelectFile = onSelectFile,
                onSelectFolder = onSelectFolder,
                onInvokeUIOperation = onInvokeUIOperation,
                onOpenWorkerInBuilder = onOpenWorkerInBuilder,
                onViewWorkerInLibrary = onViewWorkerInLibrary,
                loadReadme = loadReadme,
                onSaveWorkerAsTemplate = onSaveWorkerAsTemplate,
                onRequestSaveAsTemplate = onRequestSaveAsTemplate,
                projectPath = projectPath,
                runSummaries = runSummaries,
                selectedCanvasRunId = selectedCanvasRunId,
                onOpenPath = onOpenPath,
                onRetryFailedItems = onRetryFailedItems,
                onShowItemLogs = onShowItemLogs
            )
        }
    }
}

// Event handler stubs and state accessors used by the workflow panel.

// Picks the requested run among those that have items for the worker, else the newest of them.
private fun findRunPathForWorker(runs: List<WorkflowRunSummary>, workerId: String, runId: String): String? {
    // Only runs whose workerIdsWithItems contain the worker are candidates. For example, with A
    // (created 1, has the worker), B (created 2, has the worker) and C (lacks it), asking for C
    // yields B's runPath. With no candidates the result is null. Ties on createdAt go to the
    // earlier one in the list.
    val matching = runs.filter { summary ->
        workerId in summary.workerIdsWithItems
    }
    // An exact runId match among the candidates wins over recency, even when a newer candidate
    // exists.
    val hit = matching.firstOrNull { summary -> summary.runId == runId }
        ?: matching.maxByOrNull { summary -> summary.createdAt }
    return hit?.runPath
}

private fun onThemeChanged(value: String) { }

private fun onRefreshRequested() { }

private fun onCloseRequested() { }

private fun onRunCancelled() { }

private fun onBreakpointSet(breakpointId: String) { }

private fun onErrorDismissed(entryId: String) { }

private fun onPanelOpened(panelId: String) { }

private fun onHelpOpened(topicId: String) { }

private fun onNodesMoved(nodeIds: List<String>, dx: Float?, dy: Float?) { }

private fun onRunLaunched(canvasId: String) { }

private fun onLayoutReset() { }

private fun onRunSelected(runId: String?) { }

private fun onUndoPressed() { }

private fun onVariableChanged(variableId: String, key: String, value: String) { }

private fun onParameterEdited(key: String, value: String) { }

private fun onRedoPressed() { }

private fun onStepConfigChanged(canvasId: String, flowId: String, value: String) { }

private fun onPackageChosen(packageId: String) { }

private fun onEdgeSelected(edgeId: String) { }

private fun onTemplateApplied(templateId: String) { }

private fun onRouteSelected(route: WorkflowControl.Route) { }

private fun onSaveRequested() { }

private fun onCanvasCleared() { }

private fun onSnapshotTaken() { }

private fun onCanvasFitPressed() { }

private fun onPublishRequested() { }

private fun onLinkRemoved(value: String, value1: String, routeName: String) { }

private fun onFilterChanged(key: String, value: String) { }

private fun onControlFlowStepAdded(item: ControlFlowStep) { }

private fun onSearchChanged(value: String) { }

private fun onArtifactUnpinned(artifactId: String, first: String?, second: String?, third: String?) { }

private fun onEdgeRouted(edgeId: String) { }

private fun onToggleEnabled(nodeId: String, enabled: Boolean) { }

private fun onNodeHighlighted(nodeId: String) { }

private fun onConnectionCreated(sourceId: String, sourcePort: String, targetId: String, targetPort: String) { }

private fun onMetadataChanged(nodeId: String, key: String, value: String) { }

private fun onTagsUpdated(canvasId: String, nodeId: String, tags: List<String>) { }

private fun onLogEntryAppended(runId: String, nodeId: String, message: String) { }

private fun onLabelsUpdated(canvasId: String, nodeId: String, labels: List<String>) { }

private fun onArtifactImported(canvasId: String, artifactPath: String, importPath: String) { }

private fun onGroupAssigned(canvasId: String, groupId: String, nodeIds: List<String>) { }

private fun onMappingsApplied(canvasId: String, flowId: String, added: List<String>, removed: List<String>, updated: List<String>) { }

private fun onFlowsImported(canvasId: String, flowId: String, added: List<String>, removed: List<String>, updated: List<String>) { }

private fun onArtifactPinned(artifact: PinnedArtifact) { }

private fun onNodePositioned(nodeId: String, x: Float, y: Float) { }

private fun onLabelPlaced(labelId: String, x: Float, y: Float) { }

private fun onNodeResized(nodeId: String, width: Float, height: Float) { }

private fun onPortDragged(nodeId: String, portId: String, flag: Boolean, label: String, x: Float, y: Float) { }

private fun onCanvasItemMoved(item: CanvasNode, dx: Float, dy: Float) { }

private fun onNodeAdded(canvasId: String, id: String, label: String, x: Float, y: Float) { }

private fun onCanvasPanned(dx: Float, dy: Float) { }

private fun onCanvasZoomed(factor: Float) { }

private fun onWorkerSelected(workerId: String) { }

private fun onNodeRenamed(nodeId: String, label: String) { }

private fun onArtifactRefBound(
    refId: String,
    artifactPath: String,
    first: String?,
    second: String?,
    third: String?,
    ref: PinnedArtifactRef?
) { }

private fun onSourceLinked(sourceId: String, sourcePort: String, targetId: String, targetPort: String) { }

private fun onRunStarted(runId: String) { }

private fun onRetryClicked(nodeId: String) { }

private fun onEndpointChanged(url: String) { }

private fun onRetryScheduled(runId: String, attempt: Int) { }

private fun onWorkerConfigApplied(workerId: String, config: WorkerConfig) { }

private fun onWorkerInstanceSelected(instance: WorkerInstance) { }

private fun onPanelClosed() { }

private fun onDismissDialog() { }

private fun onWorkerInstanceRemoved(instance: WorkerInstance) { }

private fun onZoomReset() { }

/**
 * Reading value inside composition subscribes the caller to later changes of this holder.
 */
private fun getSelectedInstance(value: MutableState<WorkerInstance?>) = value.value

/**
 * Writing a new instance recomposes every composable that read this holder.
 */
private fun setSelectedInstance(value: MutableState<WorkerInstance?>, value1: WorkerInstance?) {
    value.value = value1
}

/**
 * Returns a fresh holder starting at "CANVAS" on each call. A caller inside composition must wrap
 * it in remember to keep one holder across recompositions.
 */
private fun createCanvasModeState() = mutableStateOf("CANVAS")

/**
 * Reads the panel name; the setter below is its only writer among these helpers.
 */
private fun getSelectedPanel(value: MutableState<String>) = value.value

private fun setSelectedPanel(value: MutableState<String>, value1: String) {
    value.value = value1
}

private fun getSelectedRunId(value: MutableState<String?>) = value.value

private fun setSelectedRunId(value: MutableState<String?>, value1: String?) {
    value.value = value1
}

/**
 * Reads the zoom holder's current integer value.
 */
private fun getZoomLevel(value: MutableState<Int>) = value.value

/**
 * Reads the current timestamp from a read-only State.
 */
private fun getLastUpdatedAt(value: State<Long>) = value.value

/**
 * Reads the current package list from a State, such as one produced by produceState.
 */
private fun getPackages(value: State<List<IndexedWorkerPluginPackage>>) = value.value

/**
 * Same as writing null through setSelectedInstance.
 */
private fun clearSelectedInstance(value: MutableState<WorkerInstance?>) {
    setSelectedInstance(value, null)
}

/**
 * The callback, when present, receives the instance argument and the string. The selection is then
 * cleared in every case, even when the callback is null.
 */
private fun onWorkerSelected(
    onWorkerSelectedCallback: ((WorkerInstance, String) -> Unit)?,
    instance: WorkerInstance,
    selectedInstance: MutableState<WorkerInstance?>,
    value: String,
) {
    onWorkerSelectedCallback?.invoke(instance, value)
    setSelectedInstance(selectedInstance, null)
}

/**
 * The panel holder is set to tab.name on every call, after any notification. A null sectionId
 * skips the notification even when switching back to WORKFLOW.
 */
private fun onTabSelected(
    tab: DashboardCallbacks,
    previousTab: DashboardCallbacks,
    sectionId: String?,
    onDashboardSectionChanged: (String) -> Unit,
    selectedPanel: MutableState<String>,
) {
    // Only notify when switching back to the workflow tab from another tab.
    if (tab == DashboardCallbacks.WORKFLOW && tab != previousTab) {
        sectionId?.let { onDashboardSectionChanged(it) }
    }
    setSelectedPanel(selectedPanel, tab.name)
}

/**
 * Always passes an empty list and forwards the result callback as is, so unlike
 * requestSelectionIfAvailable a null result reaches onResult.
 */
private fun requestSelection(
    onRequest: (List<String>, (String?) -> Unit) -> Unit,
    onResult: (String?) -> Unit,
) {
    onRequest(emptyList(), onResult)
}

/**
 * When onRequest is null, nothing is requested and onSelected is never called.
 */
private fun requestSelectionIfAvailable(
    onRequest: ((List<String>, (String?) -> Unit) -> Unit)?,
    onSelected: (String) -> Unit,
) {
    // A null result means the request was dismissed.
    onRequest?.invoke(emptyList()) { selected ->
        if (selected != null) {
            // Only non-null selections get here.
            onSelected(selected)
        }
    }
}

/**
 * Same filtering as requestSelectionIfAvailable, for a requester that takes only the result
 * callback.
 */
private fun requestValueIfAvailable(
    onRequest: (((String?) -> Unit) -> Unit)?,
    onSelected: (String) -> Unit,
) {
    // A null result means the request was dismissed.
    onRequest?.invoke { selected ->
        if (selected != null) {
            onSelected(selected)
        }
    }
}

/**
 * Replaces any previous selection, with no check that the instance belongs to a workflow.
 */
private fun selectWorker(selectedInstance: MutableState<WorkerInstance?>, instance: WorkerInstance) {
    setSelectedInstance(selectedInstance, instance)
}

/**
 * The panel switches to the workflow page before the callback runs, the same order the canvas
 * worker lambda in WorkflowPanel uses. The literal must equal WorkflowTab.WORKFLOW's name.
 */
private fun openInWorkflowTab(onOpen: (String) -> Unit, selectedPanel: MutableState<String>, value: String) {
    setSelectedPanel(selectedPanel, "WORKFLOW")
    onOpen(value)
}

/**
 * The callback runs first and the panel switches afterwards, matching the canvas open-logs lambda.
 * The literal must equal WorkflowTab.EXECUTION_LOGS's name.
 */
private fun openInExecutionLogs(onOpen: (String) -> Unit, selectedPanel: MutableState<String>, value: String) {
    onOpen(value)
    setSelectedPanel(selectedPanel, "EXECUTION_LOGS")
}

/**
 * A null workflow or an unknown id calls nothing. With duplicate ids the first worker in the list
 * is used.
 */
private fun onWorkerIdSelected(workflow: Workflow?, onWorker: (WorkerInstance) -> Unit, workerId: String) {
    workflow?.workers?.firstOrNull { it.id == workerId }?.let { onWorker(it) }
}

/**
 * An unknown id leaves the current selection unchanged rather than clearing it.
 */
private fun selectWorkerById(workflow: Workflow?, selectedInstance: MutableState<WorkerInstance?>, workerId: String) {
    workflow?.workers?.firstOrNull { it.id == workerId }?.let { instance ->
        setSelectedInstance(selectedInstance, instance)
    }
}

/**
 * The first artifact with a matching id is passed on. No match calls nothing.
 */
private fun onPinnedArtifactSelected(
    pinnedArtifacts: List<PinnedArtifact>,
    onArtifact: (PinnedArtifact) -> Unit,
    artifactId: String,
) {
    pinnedArtifacts.firstOrNull { it.id == artifactId }?.let { artifact ->
        onArtifact(artifact)
    }
}

/**
 * Adds exactly one lazy item for the given worker. Its key is the instance id, so remembered item
 * state follows the worker, and focusing a different worker starts a fresh item.
 */
private fun LazyListScope.addWorkerItem(
    instance: WorkerInstance,
    workflow: Workflow,
    workerStates: Map<String, EditorState>,
    workerTypeRegistry: WorkerTypeRegistry,
    builtVersionsByPlugin: Map<String, List<Int>>,
    latestBuiltVersionByPlugin: Map<String, Int>,
    isRunning: Boolean,
    onSwitchWorkerVersion: (String, Int) -> Unit,
    onConfigUpdate: (String, WorkerConfig) -> Unit,
    onSelectFile: ((List<ArtifactFormat>, (String) -> Unit) -> Unit)?,
    onSelectFolder: (((String) -> Unit) -> Unit)?,
    onInvokeUIOperation: (suspend (String, String, Map<String, Any?>) -> Result<Any?>)?,
    onOpenWorkerInBuilder: (WorkerInstance) -> Unit,
    onViewWorkerInLibrary: (WorkerInstance) -> Unit,
    loadReadme: suspend (String) -> String?,
    onSaveWorkerAsTemplate: ((WorkerInstance, String) -> Unit)?,
    onRequestSaveAsTemplate: (WorkerInstance) -> Unit,
    projectPath: String?,
    runSummaries: List<WorkflowRunSummary>,
    selectedCanvasRunId: String?,
    onOpenPath: (String) -> Unit,
    onRetryFailedItems: ((String, String) -> Unit)?,
    onShowItemLogs: ((String, String) -> Unit)?,
) {
    item(key = instance.id) {
        // Builds the item content from the arguments and renders it with the enclosing
        // LazyItemScope as its receiver.
        WorkflowWorkerItemContent(
            workflow,
            instance,
            workerStates,
            workerTypeRegistry,
            builtVersionsByPlugin,
            latestBuiltVersionByPlugin,
            isRunning,
            onSwitchWorkerVersion,
            onConfigUpdate,
            onSelectFile,
            onSelectFolder,
            onInvokeUIOperation,
            onOpenWorkerInBuilder,
            onViewWorkerInLibrary,
            loadReadme,
            onSaveWorkerAsTemplate,
            onRequestSaveAsTemplate,
            projectPath,
            runSummaries,
            selectedCanvasRunId,
            onOpenPath,
            onRetryFailedItems,
            onShowItemLogs,
        ).Content(this)
    }
}
