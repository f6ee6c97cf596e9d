package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.ui.navigation.PaneResizeHandle
import com.quameren.desktop.ui.navigation.anchor.highlightAnchor
import com.quameren.desktop.ui.navigation.clampPaneWidth
import com.quameren.desktop.ui.navigation.rememberPaneWidth
import com.quameren.desktop.ui.screens.builder.components.DesignerUiState
import com.quameren.desktop.ui.screens.builder.components.FoldersOverview
import com.quameren.desktop.ui.screens.builder.components.RunSummary
import com.quameren.desktop.ui.screens.builder.components.SwitchMappings
import com.quameren.desktop.ui.screens.builder.components.WorkflowPanel
import com.quameren.desktop.ui.screens.builder.components.WorkflowPanelPage
import com.quameren.desktop.ui.screens.builder.components.WorkflowTabBar
import com.quameren.desktop.ui.screens.projects.ProjectListState
import com.quameren.desktop.ui.screens.projects.ProjectListViewModel
import com.quameren.desktop.ui.screens.projects.showProjectList
import com.quameren.desktop.ui.workspaceTopBar
import org.koin.compose.koinInject

/**
 * Chooses between the project list and the builder workspace based on the builder view model's
 * current project. Both view models default to Koin-injected instances.
 */
@Composable
fun BuilderNavigationScreen(
    projectListViewModel: ProjectListViewModel = koinInject(),
    builderViewModel: WorkflowManagerViewModel = koinInject(),
    onProjectChanged: () -> Unit = {},
    onOpenWorkerInBuilder: (String) -> Unit = {},
    onOpenLibrary: () -> Unit = {},
    onOpenFlowControls: () -> Unit = {},
    onViewWorkerInLibrary: (String) -> Unit = {},
    requestedWorkflowPanelPage: DesignerUiState? = null,
    onRequestedWorkflowPanelPageConsumed: () -> Unit = {}
) {
    // Collected here so the selection callback gets the latest project list state when a project
    // id comes back.
    val projectListState by projectListViewModel.state.collectAsState()
    val sidebarState by builderViewModel.summaryState.collectAsState()
    // Without an open project the project list is shown first
    if (sidebarState.currentProject == null) {
        showProjectList(
            viewModel = projectListViewModel,
            onBack = { projectId -> selectProjectById(builderViewModel, onProjectChanged, projectListState, projectId) },
        )
        // The early return keeps BuilderWorkspace from composing while no project is open.
        return
    }
    BuilderWorkspace(
        onOpenWorkerInBuilder = onOpenWorkerInBuilder,
        onOpenLibrary = onOpenLibrary,
        onOpenFlowControls = onOpenFlowControls,
        onViewWorkerInLibrary = onViewWorkerInLibrary,
        requestedWorkflowPanelPage = requestedWorkflowPanelPage,
        onRequestedWorkflowPanelPageConsumed = onRequestedWorkflowPanelPageConsumed,
        builderViewModel = builderViewModel,
    )
}

// Builder workspace: top bar with workflow tabs, the folders sidebar, the run and retry
// dialogs, and the workflow panel wired to the view model.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BuilderWorkspace(
    onOpenWorkerInBuilder: (String) -> Unit,
    onOpenLibrary: () -> Unit,
    onOpenFlowControls: () -> Unit,
    onViewWorkerInLibrary: (String) -> Unit,
    requestedWorkflowPanelPage: WorkflowPanelPage?,
    onRequestedWorkflowPanelPageConsumed: () -> Unit,
    viewModel: WorkflowManagerViewModel = koinInject(),
) {
    val uiState by viewModel.uiState.collectAsState()
    // Starts at 300.dp. Only PaneResizeHandle below changes the width, and the folders panel reads
    // it.
    val foldersPanelWidth = rememberPaneWidth(300.dp)
    // Dialog visibility is local UI state, not held in the view model, so it resets whenever this
    // composable leaves composition.
    var showWorkflowSettings by remember { mutableStateOf(false) }

    if (showWorkflowSettings) {
        val project = uiState.project
        val workflow = uiState.selectedWorkflow
        if (project != null && workflow != null) {
            WorkflowSettingsDialog(
                project,
                workflow,
                uiState.isBusy,
                { showWorkflowSettings = false },
                {
                    // The dialog closes right after applying, whatever the apply call does with
                    // the busy state.
                    viewModel.applyWorkflowSettings()
                    showWorkflowSettings = false
                },
            )
        } else {
            // Clearing the flag here stops the settings dialog from popping up later on its own
            // once a project and workflow become available. Writing state during composition
            // triggers one more recomposition, which then skips this block.
            showWorkflowSettings = false
        }
    }

    // The view model state alone decides whether this dialog shows. Cancel and outside dismissal
    // both call dismissRunPreparation.
    uiState.pendingRunPreparation?.let { preparation ->
        AlertDialog(
            onDismissRequest = viewModel::dismissRunPreparation,
            confirmButton = {
                TextButton(onClick = viewModel::confirmRunPreparation, enabled = preparation.canConfirm) {
                    // Run stays disabled while canConfirm is false, but Cancel and dismissal stay
                    // available.
                    Text("Run")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissRunPreparation) {
                    Text("Cancel")
                }
            },
            title = { Text("Run workflow") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        if (preparation.workerNames.isEmpty()) {
                            // An empty worker list is not always a dead end. When flow controls
                            // are evaluated, a run may still finish without executing any Worker,
                            // so the text differs from the "nothing eligible" case.
                            if (preparation.evaluatesFlowControls) {
                                "Tessera will evaluate the workflow's flow controls. The selected path may end successfully without running a Worker."
                            } else {
                                "No workers or Routes are eligible to execute."
                            }
                        } else {
                            "Tessera will execute ${preparation.workerNames.joinToString(" \u2192 ")}."
                        }
                    )
                    SwitchMappings(
                        preparation.switchMappings,
                        preparation.switchMappingsEditable,
                        viewModel::updateSwitchMapping,
                    )
                    preparation.warnings.forEach { warning ->
                        Text(
                            "Warning: $warning",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only the first 12 characters of the id are shown; shorter ids appear whole.
                    Text(
                        "Prepared specification ${preparation.specificationId.take(12)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            },
        )
    }

    uiState.pendingItemRetry?.let { retry ->
        AlertDialog(
            onDismissRequest = viewModel::dismissItemRetry,
            confirmButton = {
                if (retry.canRetry) {
                    // When retrying is not possible, the confirm slot holds a Close button that
                    // dismisses, and the dismiss slot stays empty, so only one button shows.
                    TextButton(onClick = viewModel::confirmItemRetry) {
                        // The label falls back to 0 when canRetry is true but plan is null. It
                        // never throws here.
                        Text("Retry ${retry.plan?.retryItemCount ?: 0} item(s)")
                    }
                } else {
                    TextButton(onClick = viewModel::dismissItemRetry) {
                        Text("Close")
                    }
                }
            },
            dismissButton = {
                if (retry.canRetry) {
                    TextButton(onClick = viewModel::dismissItemRetry) {
                        Text("Cancel")
                    }
                }
            },
            title = { Text(if (retry.canRetry) "Retry failed items?" else "Cannot retry these items") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Inside this branch retry.plan is used without null checks because of a smart
                    // cast. That only compiles while plan is a stable val, so turning it into a
                    // var or a custom getter breaks these lines.
                    if (retry.plan != null) {
                        Text(
                            "Tessera will re-run ${retry.plan.retryItemCount} unfinished item(s) of '${retry.workerName}' and carry ${retry.plan.carriedOverCount} successful one(s) over from ${retry.sourceRunId} into a new run."
                        )
                        retry.plan.details.forEach { detail ->
                            Text(
                                detail,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else {
                        // With no plan, the blockers explain why, and the user is pointed to a
                        // full re-run instead.
                        retry.blockers.forEach { blocker ->
                            Text(
                                blocker,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Text(
                            "Run the workflow again to process every item from the start.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Falls back to a fixed title while no project is loaded.
                    Text(
                        uiState.project?.name ?: "Workflow Manager",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // openTabs is keyed by workflow id, and the tab bar follows its values'
                    // iteration order. The bar is left out entirely when nothing is open.
                    if (uiState.openTabs.isNotEmpty()) {
                        WorkflowTabBar(
                            uiState.openTabs.values.toList(),
                            uiState.activeTabId,
                            viewModel::selectWorkflowTab,
                            { viewModel.openNewWorkflowTab() },
                            viewModel::closeWorkflowTab,
                            Modifier.weight(1f),
                        )
                    }
                }
            },
            modifier = Modifier.workspaceTopBar(),
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        )

        // The banner counts every unreadable workflow but lists at most three, each id cut to 8
        // characters. For example, 5 entries give "5 workflow(s)…" followed by three "id: reason"
        // pairs joined by " · ".
        if (uiState.unreadableWorkflows.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Text(
                        "${uiState.unreadableWorkflows.size} workflow(s) could not be opened safely",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        uiState.unreadableWorkflows.take(3).joinToString(" \u00b7 ") { entry ->
                            "${entry.workflowId.take(8)}: ${entry.reason}"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Their stored records were left unchanged. Update Tessera or restore a compatible project copy before editing them.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // The sidebar has an explicit width and the panel takes the rest through weight(1f), so
        // resizing one shifts the other.
        Row(modifier = Modifier.fillMaxSize()) {
            // Keyed on runManifests, so the scan reruns only when that list changes, not on every
            // uiState emission. lastOrNull returns the latest matching entry in list order, and
            // both full and partial success count. With no match the sidebar gets null.
            val lastSuccessfulRun = remember(uiState.runManifests) {
                uiState.runManifests.lastOrNull { manifest ->
                    manifest.status in setOf(WorkflowRunStatus.SUCCEEDED, WorkflowRunStatus.PARTIAL_SUCCESS)
                }?.let { summarizeRun(it) }
            }
            FoldersOverview(
                uiState.folderTree,
                uiState.expandedFolderIds,
                viewModel::openWorkflow,
                viewModel::startNewWorkflow,
                viewModel::startNewFolder,
                viewModel::deleteWorkflow,
                viewModel::duplicateWorkflow,
                viewModel::importWorkflow,
                viewModel::refreshWorkflows,
                viewModel::setFolderExpanded,
                uiState.pinnedArtifacts,
                { artifact -> viewModel.openPinnedArtifact(artifact) },
                { artifact -> viewModel.unpinArtifact(artifact) },
                lastSuccessfulRun,
                Modifier
                    .width(foldersPanelWidth.value)
                    .fillMaxHeight()
                    .highlightAnchor("builder_folders_panel"),
                uiState.selectedWorkflow?.name,
            )
            // Dragging writes straight into the shared pane width, so the sidebar resizes on the
            // next frame.
            PaneResizeHandle({ width -> foldersPanelWidth.value = width })

            // Injected here rather than passed in, and handed to the panel as a positional
            // argument.
            val analytics: AnalyticsTracker = koinInject()
            // Arguments are positional, so their order must match WorkflowPanel's parameter list
            // exactly. Inserting or reordering one shifts every later argument, and same-typed
            // callbacks would still compile while being wired to the wrong action.
            WorkflowPanel(
                uiState.editedWorkflow,
                uiState.isBusy,
                uiState.nodeDrafts,
                uiState.selectedNodeId,
                uiState.focusedNodeId,
                viewModel.availableWorkerTypes,
                uiState.selectedNodeIds,
                uiState.collapsedControlIds,
                uiState.statusMessage,
                uiState.readOnlyReason == null,
                viewModel::getTagColor,
                viewModel::toggleTag,
                viewModel::undo,
                viewModel::redo,
                viewModel::saveWorkflow,
                { showWorkflowSettings = true },
                viewModel::runWorkflow,
                null,
                null,
                null,
                analytics,
                viewModel::cancelRun,
                { workflowId ->
                    if (uiState.openTabs.containsKey(workflowId)) {
                        // A workflow that is already open is switched to rather than passed
                        // through openWorkflow again.
                        viewModel.selectWorkflowTab(workflowId)
                    } else {
                        viewModel.openWorkflow(workflowId)
                    }
                },
                viewModel::addWorker,
                viewModel::removeWorker,
                viewModel::duplicateWorker,
                viewModel::pasteNodes,
                viewModel::selectNode,
                viewModel::clearSelection,
                uiState.runManifests,
                uiState.runEvents,
                uiState.runLogs,
                uiState.activeRun?.nodeStatuses ?: emptyMap(),
                uiState.activeRun?.completedCount ?: 0,
                uiState.activeRun?.isRunning ?: false,
                uiState.activeRun?.isPaused ?: false,
                uiState.selectedRunId,
                uiState.pinnedArtifacts,
                viewModel::focusNode,
                viewModel::clearFocusedNode,
                viewModel::connectPorts,
                viewModel::updateWorkerNote,
                viewModel::autoArrange,
                viewModel::disconnectPorts,
                viewModel::inspectWorker,
                viewModel::viewRunLog,
                uiState.activeRun?.progress,
                uiState.activeRun?.currentStep,
                viewModel::selectControl,
                viewModel::updateRoute,
                viewModel::zoomIn,
                viewModel::zoomOut,
                viewModel::resetZoom,
                viewModel::fitCanvas,
                viewModel::discardFocusedNodeDraft,
                viewModel::setPortMapping,
                viewModel::renameNode,
                viewModel::applyControlFlowStep,
                viewModel::deleteControl,
                viewModel::updateControl,
                viewModel::duplicateControl,
                viewModel::setControlEnabled,
                viewModel::toggleControlCollapsed,
                viewModel::addRouteCase,
                viewModel::renameRouteCase,
                viewModel::setRouteCaseValues,
                viewModel::setRouteCaseTarget,
                viewModel::setRouteCaseTargets,
                viewModel::setLoopSource,
                viewModel::setLoopTargets,
                viewModel::setGateRules,
                viewModel::setMergeRules,
                { artifact -> viewModel.revealPinnedArtifact(artifact) },
                viewModel::moveNode,
                viewModel::moveControl,
                viewModel::moveNote,
                viewModel::dropConnection,
                viewModel::moveCanvasNode,
                viewModel::dropWorker,
                viewModel::panCanvas,
                viewModel::zoomCanvas,
                uiState.editedWorkflow?.let { workflow -> viewModel.canvasViewportFor(workflow) },
                viewModel::addNote,
                viewModel::updateNote,
                viewModel::bindWorkerInput,
                viewModel::bindWorkerOutput,
                viewModel::deleteWorkflow,
                viewModel::clearWorkerInput,
                viewModel::clearWorkerOutput,
                viewModel::duplicateWorkflow,
                viewModel::openWorkerOutput,
                viewModel::setWorkerRetries,
                viewModel::updateWorkerConfig,
                { paths, onDone -> viewModel.attachArtifacts(paths, onDone) },
                viewModel::chooseDirectory,
                viewModel::invokePluginUIOperation,
                { worker -> onOpenWorkerInBuilder(worker.templateId) },
                onOpenLibrary,
                onOpenFlowControls,
                { worker -> onViewWorkerInLibrary(worker.templateId) },
                uiState.project?.folderPath,
                uiState.artifacts,
                viewModel::saveWorkerAsTemplate,
                viewModel::addWorkerFromTemplate,
                viewModel::deleteTemplate,
                uiState.workerTemplates,
                { workerId, portName, isInput, value ->
                    viewModel.setWorkerPortValue(workerId, portName, isInput, value)
                },
                requestedWorkflowPanelPage,
                onRequestedWorkflowPanelPageConsumed,
                Modifier.weight(1f).fillMaxHeight(),
            )
        }
    }
}

/**
 * Only summarizeRun derives anything. The other members only forward to the view model or
 * callbacks, or read and write the given state.
 */
object BuilderNavigationScreen {
    /**
     * Turn a run manifest into one description the panel can show, or null
     * when the run has no result to show.
     */
    private fun summarizeRun(manifest: com.quameren.desktop.domain.models.builder.WorkflowRunManifest): RunSummary? =
        when (val resolved = com.quameren.desktop.domain.models.builder.RunOutcomeResolver.resolve(manifest)) {
            is com.quameren.desktop.domain.models.builder.RunOutcome.NoAction -> RunSummary(
                runId = manifest.runId,
                title = "No action — ${resolved.action} selected",
                subtitle = "${manifest.runId} · completed by workflow logic",
                folderPath = null,
                canOpen = false,
            )

            is com.quameren.desktop.domain.models.builder.RunOutcome.Produced -> {
                // A Produced outcome without a run gives no summary at all. The whole function
                // returns null, not an empty summary.
                val run = resolved.run ?: return null
                val artifacts = run.artifacts
                val first = artifacts.firstOrNull()
                // One artifact points at the file itself. Several point at the first file's parent
                // folder, which assumes they share it. With no artifacts there is no folder.
                val folder = when {
                    artifacts.size == 1 -> first?.path
                    first != null -> java.io.File(first.path).parentFile?.absolutePath
                    else -> null
                }
                val title = when {
                    artifacts.isEmpty() -> "No result files produced"
                    // A size of 1 guarantees that first is non-null here.
                    artifacts.size == 1 -> java.io.File(first!!.path).name
                    else -> "${artifacts.size} files"
                }
                // Null label or detail parts are dropped, so runId "r7" with no label and detail
                // "ok" gives "r7 · ok".
                val subtitle = listOfNotNull(manifest.runId, run.label, run.detail).joinToString(" · ")
                RunSummary(
                    runId = manifest.runId,
                    title = title,
                    subtitle = subtitle,
                    folderPath = folder,
                    canOpen = run.isOpenable,
                )
            }

            else -> null
        }

    private fun doNothing() = Unit

    private fun acknowledgeText(value: String) = Unit

    private fun noOpAction() = Unit

    private fun noOpCallback() = Unit

    private fun acceptInput(value: String) = Unit

    private fun noOpDismiss() = Unit

    private fun readRunState(state: State<ProjectListState>) = state.value

    private fun readSidebarState(state: State<BuilderUiState>) = state.value

    private fun readSelectedItem(state: State<BuilderUiState>) = state.value

    private fun selectProjectById(
        project: State<ProjectListState>,
        projectId: String,
        viewModel: WorkflowManagerViewModel,
        onDismiss: () -> Unit,
    ) {
        // If no project has this id, nothing is loaded and onDismiss is not called, so the dialog
        // stays open.
        readRunState(project).projects
            .firstOrNull { it.id == projectId }
            ?.let { selected ->
                viewModel.loadProject(selected)
                onDismiss()
            }
    }

    private fun readDialogVisible(state: MutableState<Boolean>): Boolean = state.value

    private fun writeDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
        state.value = visible
    }

    private fun hideDialog(state: MutableState<Boolean>) {
        writeDialogVisible(state, false)
    }

    /**
     * The dialog is hidden before the pending action runs, so it stays closed even if
     * confirmPendingAction throws.
     */
    private fun confirmDialog(viewModel: WorkflowManagerViewModel, state: MutableState<Boolean>) {
        writeDialogVisible(state, false)
        viewModel.confirmPendingAction()
    }

    private fun openPinnedArtifact(viewModel: WorkflowManagerViewModel, artifact: PinnedArtifact) {
        viewModel.openPath(artifact.path)
    }

    private fun unpinArtifact(viewModel: WorkflowManagerViewModel, artifact: PinnedArtifact) {
        viewModel.unpinArtifact(artifact.id)
    }

    // Keeps the pane width between 220 and 520 dp while dragging.
    private fun resizePane(width: MutableState<Dp>, delta: Dp) {
        width.value = clampPaneWidth(width.value + delta, 220.dp, 520.dp)
    }

    private fun showDialog(state: MutableState<Boolean>) {
        writeDialogVisible(state, true)
    }

    private fun forwardSelectionTo(
        ui: State<BuilderUiState>,
        viewModel: WorkflowManagerViewModel,
        name: String,
    ) {
        // With no selected workflow the rename is dropped without any signal to the caller.
        ui.value.selectedWorkflowId?.let { viewModel.renameWorkflow(it, name) }
    }

    private fun removePinnedArtifact(viewModel: WorkflowManagerViewModel, artifact: PinnedArtifact) {
        viewModel.unpinArtifact(artifact.id)
    }

    private fun processItems(viewModel: WorkflowManagerViewModel, items: List<*>, onResult: (Any?) -> Unit) {
        viewModel.processItems(items, onResult)
    }

    private fun selectWorkerPlugin(onWorkerSelected: (String) -> Unit, instance: WorkerInstance) {
        onWorkerSelected(instance.workerPluginId)
    }

    private fun forwardWorkerPlugin(onWorkerSelected: (String) -> Unit, instance: WorkerInstance) {
        onWorkerSelected(instance.workerPluginId)
    }

    private fun updateEntry(
        viewModel: WorkflowManagerViewModel,
        key: String,
        value: String,
        enabled: Boolean,
        note: String?,
    ) {
        viewModel.updateEntry(key, value, enabled, note)
    }
}
