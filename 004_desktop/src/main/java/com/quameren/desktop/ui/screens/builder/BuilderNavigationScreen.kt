/*
 * Shows the builder area of the desktop app. It asks the user to pick a project until the builder
 * view model reports one, then shows the workflow workspace for it. The workspace collects the
 * view model's uiState and draws several parts from it. These are a schedule dialog, a
 * run-preparation dialog and a retry dialog, a top bar with workflow tabs, a banner for workflows
 * that could not be opened, and a row holding a resizable folders sidebar next to the workflow
 * panel. State flows one way, from the view model's state flows down into the composables. User
 * actions flow back as callbacks, either as direct view model method references or through small
 * helpers in the BuilderNavigationScreen object that look up data or translate arguments first.
 */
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
import com.quameren.desktop.ui.navigation.VerticalResizeHandle
import com.quameren.desktop.ui.navigation.clampPaneWidth
import com.quameren.desktop.ui.navigation.rememberResizablePaneWidth
import com.quameren.desktop.ui.screens.builder.components.DesignerUiState
import com.quameren.desktop.ui.screens.builder.components.FoldersOverview
import com.quameren.desktop.ui.screens.builder.components.RunSummary
import com.quameren.desktop.ui.screens.builder.components.PreparedRunFanOutSection
import com.quameren.desktop.ui.screens.builder.components.WorkflowPanel
import com.quameren.desktop.ui.screens.builder.components.WorkflowPanelPage
import com.quameren.desktop.ui.screens.builder.components.WorkflowTabBar
import com.quameren.desktop.ui.screens.projects.ProjectListState
import com.quameren.desktop.ui.screens.projects.ProjectListViewModel
import com.quameren.desktop.ui.screens.projects.showProjectList
import com.quameren.desktop.ui.draggable
import com.quameren.desktop.ui.spotlight.spotlightTarget
import org.koin.compose.koinInject

/**
 * Entry composable for the builder. Both view models come from Koin by default, so callers
 * normally pass only the outward navigation callbacks. The requested panel page and its consumed
 * callback are handed unchanged to the workspace, which passes them on to the workflow panel.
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
    // Kept as a State object rather than unwrapped with by. This lets selectProjectById read the
    // project list at the moment the user picks an entry, not a snapshot captured when the lambda
    // was built.
    val projectListState = projectListViewModel.state.collectAsState()
    // Reading the value recomposes this function whenever summaryState emits. Only currentProject
    // is used here, to choose between the project list and the workspace.
    val sidebarState by builderViewModel.summaryState.collectAsState()
    // Without an open project the project list is shown first
    if (sidebarState.currentProject == null) {
        // The project list reports the chosen project id through onBack. selectProjectById looks
        // that id up, loads the matching project and then calls onProjectChanged. An id that is
        // not in the list does nothing.
        showProjectList(
            viewModel = projectListViewModel,
            onBack = { projectId -> BuilderNavigationScreen.selectProjectById(projectListState, projectId, builderViewModel, onProjectChanged) },
        )
        // The early return keeps the workspace out of composition until a project is open. Because
        // of this, the workspace's own state collection and Koin lookups only start once
        // summaryState has a project.
        return
    }
    // The same builderViewModel instance is passed explicitly. Without it, the workspace would
    // fall back to its own koinInject default.
    BuilderWorkspace(
        onOpenWorkerInBuilder = onOpenWorkerInBuilder,
        onOpenLibrary = onOpenLibrary,
        onOpenFlowControls = onOpenFlowControls,
        onViewWorkerInLibrary = onViewWorkerInLibrary,
        requestedWorkflowPanelPage = requestedWorkflowPanelPage,
        onRequestedWorkflowPanelPageConsumed = onRequestedWorkflowPanelPageConsumed,
        viewModel = builderViewModel,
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
    // Every part of the workspace below reads from this one state value. Any emission from uiState
    // recomposes the dialogs, the top bar, the sidebar and the panel together.
    val uiState by viewModel.uiState.collectAsState()
    // The remembered width starts at 300 dp. The sidebar's width modifier reads it and the resize
    // handle writes it, so both stay in step.
    val foldersPanelWidth = rememberResizablePaneWidth(300.dp)
    // Whether the schedule dialog is open is local UI state, not view model state. It resets to
    // false when this composable leaves composition, for example after switching back to the
    // project list.
    var showWorkflowSettings by remember { mutableStateOf(false) }

    if (showWorkflowSettings) {
        val project = uiState.currentProject
        val workflow = uiState.selectedWorkflow
        // The schedule dialog needs both a project and a selected workflow. If either is missing,
        // the flag is cleared instead of showing an empty dialog.
        if (project != null && workflow != null) {
            ScheduleDialog(
                project,
                workflow,
                uiState.isLoading,
                onClose = { showWorkflowSettings = false },
                onRunNow = {
                    // The dialog closes right after Run now, whatever the run call does with the
                    // busy state.
                    viewModel.runAutomationNow()
                    showWorkflowSettings = false
                },
            )
        } else {
            // Clearing the flag here matters. If it stayed true, the dialog would pop open unasked
            // as soon as a project and workflow both became available later.
            showWorkflowSettings = false
        }
    }

    // The run-preparation dialog has no visibility flag of its own. It shows whenever
    // selectedTabDetails is non-null and disappears only when the view model clears that field, as
    // clearPendingRun on dismiss or Cancel is expected to do.
    uiState.selectedTabDetails?.let { preparation ->
        AlertDialog(
            onDismissRequest = viewModel::clearPendingRun,
            confirmButton = {
                TextButton(onClick = viewModel::resumeItemizedRun, enabled = preparation.requiresFanOutAcknowledgement) {
                    Text("Run")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::clearPendingRun) {
                    Text("Cancel")
                }
            },
            title = { Text("Run workflow") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The message has three cases. With no worker names, it describes flow-control
                    // evaluation if the run has executable controls, and otherwise says nothing
                    // can execute. With names, it lists them in run order joined by an arrow, so
                    // ["Parse", "Export"] reads "Parse → Export".
                    Text(
                        if (preparation.workerNames.isEmpty()) {
                            if (preparation.hasExecutableControls) {
                                "Tessera will evaluate the workflow's flow controls. The selected path may end successfully without running a Worker."
                            } else {
                                "No workers or Routes are eligible to execute."
                            }
                        } else {
                            "Tessera will execute ${preparation.workerNames.joinToString(" \u2192 ")}."
                        }
                    )
                    PreparedRunFanOutSection(
                        preparation.fanOut,
                        preparation.largeFanOutAcknowledged,
                        viewModel::setAutoSave,
                    )
                    // Each warning becomes its own error-colored line. An empty list adds nothing
                    // to the dialog.
                    preparation.warningMessages.forEach { warning ->
                        Text(
                            "Warning: $warning",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Only the first 12 characters of the specification hash are shown. A shorter
                    // hash is shown whole, because take never pads.
                    Text(
                        "Prepared specification ${preparation.runSpecHash.take(12)}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            },
        )
    }

    // The retry dialog, like the run dialog, is driven purely by view model state. It stays on
    // screen while selectedTabMetadata is non-null, and both dismissal and the Close or Cancel
    // buttons route to pauseRun.
    uiState.selectedTabMetadata?.let { retry ->
        AlertDialog(
            onDismissRequest = viewModel::pauseRun,
            confirmButton = {
                if (retry.canRetry) {
                    TextButton(onClick = viewModel::runItemization) {
                        // The button counts the items the plan would re-run, falling back to 0
                        // when there is no plan. For example, a plan with 4 items to run shows
                        // "Retry 4 item(s)".
                        Text("Retry ${retry.plan?.itemsToRunCount ?: 0} item(s)")
                    }
                } else {
                    // When retrying is impossible, this Close button is the only action. The
                    // dismiss slot below stays empty because it only draws for canRetry.
                    TextButton(onClick = viewModel::pauseRun) {
                        Text("Close")
                    }
                }
            },
            dismissButton = {
                if (retry.canRetry) {
                    TextButton(onClick = viewModel::pauseRun) {
                        Text("Cancel")
                    }
                }
            },
            title = { Text(if (retry.canRetry) "Retry failed items?" else "Cannot retry these items") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The body follows whether a plan exists, while the title and buttons follow
                    // canRetry. With a plan, it explains how many items will re-run and how many
                    // successful ones carry over into a new run. Without a plan, it lists the
                    // blockers instead.
                    if (retry.plan != null) {
                        Text(
                            "Tessera will re-run ${retry.plan.itemsToRunCount} unfinished item(s) of '${retry.workerName}' and carry ${retry.plan.retainedItemsCount} successful one(s) over from ${retry.sourceRunId} into a new run."
                        )
                        // Each policy note from the plan is shown as its own secondary-colored
                        // line under the summary sentence.
                        retry.plan.policyNote.forEach { detail ->
                            Text(
                                detail,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else {
                        // Each blocker is shown as an error-colored line. An empty blocker list
                        // leaves only the closing hint below.
                        retry.blockers.forEach { blocker ->
                            Text(
                                blocker,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // This hint always follows the blockers, pointing the user to a full
                        // re-run as the only way forward.
                        Text(
                            "Run the workflow again to process every item from the start.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }

    // The layout is stacked vertically: the top bar, then the optional unsupported-workflows
    // banner, then a row that fills all remaining space.
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The title falls back to a fixed label when uiState has no project. uiState
                    // is a separate flow from the summaryState checked earlier, so it can briefly
                    // lack the project.
                    Text(
                        uiState.currentProject?.name ?: "Workflow Manager",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // workflowTabs is keyed by workflow id, and the tab bar follows its values'
                    // iteration order. The bar shows even when nothing is open, since its + button
                    // creates the first workflow.
                    WorkflowTabBar(
                        uiState.workflowTabs.values.toList(),
                        uiState.selectedWorkflowId,
                        viewModel::removeControl,
                        { viewModel.createWorkflow() },
                        viewModel::deleteWorkflow,
                        Modifier.weight(1f),
                    )
                }
            },
            modifier = Modifier.draggable(),
            actions = {},
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
            ),
        )

        // The banner appears only while some workflows failed to open. Once the list is empty, it
        // disappears without changing the rest of the layout.
        if (uiState.unsupportedWorkflows.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // The heading counts every unsupported workflow, even though the line below
                    // lists at most three.
                    Text(
                        "${uiState.unsupportedWorkflows.size} workflow(s) could not be opened safely",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Only the first three entries are listed, each id cut to its first 8
                    // characters and joined by a middle dot. With five entries, the heading says 5
                    // but this line names three.
                    Text(
                        uiState.unsupportedWorkflows.take(3).joinToString(" \u00b7 ") { entry ->
                            "${entry.workflowId.take(8)}: ${entry.message}"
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

        // The sidebar has a fixed, draggable width, followed by the resize handle. The workflow
        // panel takes whatever width is left through its weight.
        Row(modifier = Modifier.fillMaxSize()) {
            // The summary is recomputed only when runManifests changes by equality, not on every
            // recomposition. It takes the last manifest in list order whose status is SUCCEEDED or
            // PARTIAL_SUCCESS, and summarizeRun can still turn that manifest into null.
            val lastSuccessfulRun = remember(uiState.runManifests) {
                uiState.runManifests.lastOrNull { manifest ->
                    manifest.status in setOf(WorkflowRunStatus.SUCCEEDED, WorkflowRunStatus.PARTIAL_SUCCESS)
                }?.let { BuilderNavigationScreen.summarizeRun(it) }
            }
            // The sidebar's arguments are positional, so their order must match FoldersOverview's
            // parameter list. Pinned artifacts are opened by path and unpinned by id through the
            // helper object.
            FoldersOverview(
                uiState.fileTree,
                uiState.expandedPaths,
                viewModel::toggleFileTreeExpansion,
                viewModel::expandAllFiles,
                viewModel::collapseAllFiles,
                viewModel::openArtifact,
                viewModel::openOutputFolder,
                viewModel::copyToProjectRoot,
                viewModel::deleteAllRuns,
                viewModel::copyFilePath,
                uiState.pinnedArtifacts,
                { artifact -> BuilderNavigationScreen.openPinnedArtifact(viewModel, artifact) },
                { artifact -> BuilderNavigationScreen.unpinArtifact(viewModel, artifact) },
                lastSuccessfulRun,
                Modifier
                    .width(foldersPanelWidth.value)
                    .fillMaxHeight()
                    .spotlightTarget("builder_folders_panel"),
                uiState.selectedWorkflow?.name,
            )
            // Dragging writes straight into the shared pane width, clamped by resizePane, so the
            // sidebar resizes on the next frame.
            VerticalResizeHandle({ delta -> BuilderNavigationScreen.resizePane(foldersPanelWidth, delta) })

            // The analytics tracker is looked up here, inside the row, and handed to the workflow
            // panel as analyticsService. Nothing else in this file uses it.
            val analytics: AnalyticsTracker = koinInject()
            // The first arguments are positional, so their order must match WorkflowPanel's
            // parameter list exactly; the rest are named.
            WorkflowPanel(
                uiState.selectedWorkflowDraft,
                uiState.isLoading,
                uiState.tabStates,
                uiState.tabSubtitle,
                uiState.tabTitle,
                uiState.logEntries,
                uiState.logFields,
                uiState.logSources,
                uiState.logsTitle,
                uiState.historicalRunId == null,
                viewModel::logTagColor,
                viewModel::toggleLogFilter,
                viewModel::clearLogs,
                viewModel::copyAllLogs,
                viewModel::runManually,
                { showWorkflowSettings = true },
                viewModel::stopExecution,
                analyticsService = analytics,
                onClearError = viewModel::clearError,
                onRenameWorkflow = { name -> BuilderNavigationScreen.forwardSelectionTo(uiState, viewModel, name) },
                onAddWorker = { workerId -> viewModel.addControl(workerId) },
                onAddStaticFile = viewModel::addStaticFile,
                onAddStaticFolder = viewModel::addStaticFolder,
                onDropSourcesOnCanvas = viewModel::addDroppedSources,
                onAssignRunStart = viewModel::assignRunStart,
                onUseWorkflowStart = viewModel::resetRunStart,
                runManifests = uiState.runManifests,
                runSummaries = uiState.runSummaries,
                runStorageInfos = uiState.workflowArtifacts,
                unreadableRuns = uiState.selectedTab?.unreadableRuns ?: emptyMap(),
                runHistoryTotalCount = uiState.selectedTab?.runHistoryTotalCount ?: 0,
                runHistoryHasOlder = uiState.selectedTab?.runHistoryHasOlder ?: false,
                runHistoryLoading = uiState.selectedTab?.runHistoryLoading ?: false,
                selectedCanvasRunId = uiState.tabStatus,
                pinnedArtifacts = uiState.pinnedArtifacts,
                onSelectCanvasRun = viewModel::selectCanvasRun,
                onLoadOlderRuns = viewModel::loadMoreForSelectedWorkflow,
                onPinOutputPort = viewModel::pinOutputArtifacts,
                onMarkPrimaryOutput = viewModel::markPrimaryOutput,
                onClearPrimaryOutput = viewModel::clearPrimaryOutput,
                onPromoteOutputPort = viewModel::saveRunOutput,
                onOpenWorkerLogs = viewModel::showWorkerLogs,
                onWorkerConfigOpened = viewModel::openWorkerConfig,
                focusedNode = uiState.selectedTab?.focusedNode,
                detailDraft = uiState.selectedTab?.detailDraft,
                onControlFocused = viewModel::openControlConfig,
                onUpdateRouteDraft = viewModel::updateRouteDraft,
                onPreviewRoute = viewModel::previewRoute,
                onSaveRoute = viewModel::closeEditor,
                onReloadRouteDraft = viewModel::reloadRouteDraft,
                onRebaseRouteDraft = viewModel::rebaseRouteDraft,
                onDiscardDetailDraft = viewModel::removeSelectedFlowControl,
                onConnectRoutePathToWorker = viewModel::connectPath,
                onConnectJoinToWorker = viewModel::connectSharedWorker,
                onCreateExclusiveInputGroup = viewModel::createExclusiveInputGroup,
                onRemoveExclusiveInputGroup = viewModel::removeExclusiveInputGroup,
                // The canvas passes "" for a path, worker or control it does not name.
                onAddControlConnection = { routeId, pathId, workerId, controlId ->
                    viewModel.connectFlowControlPath(routeId, pathId.ifEmpty { null }, workerId.ifEmpty { null }, controlId.ifEmpty { null })
                },
                onRemoveControlConnection = viewModel::disconnectPath,
                onDeleteRoute = viewModel::removeRoutePair,
                onAssignControlRunStart = viewModel::assignRouteRunStart,
                onAddPortConnection = viewModel::addConnection,
                onBindFileToInput = viewModel::bindInputFile,
                onBindFilesToInput = viewModel::bindInputFiles,
                onBindFolderToInput = viewModel::bindFolder,
                onBindFoldersToInput = viewModel::bindFolders,
                onBindPinnedArtifactToInput = viewModel::bindPinnedArtifact,
                onBindPinnedArtifactsToInput = viewModel::bindPinnedArtifacts,
                onBindMixedSourcesToInput = viewModel::bindMixedInput,
                onAppendDirectSourcesToInput = viewModel::appendDirectInput,
                onUnpinArtifact = { artifact -> BuilderNavigationScreen.removePinnedArtifact(viewModel, artifact) },
                onMoveCanvasItem = viewModel::moveCanvasItem,
                onMoveCanvasWorker = viewModel::moveWorker,
                onMoveCanvasControl = viewModel::moveFlowControl,
                onMoveBoundSource = viewModel::moveBoundSource,
                onMoveRunCanvasItem = viewModel::moveRunCanvasItem,
                onMoveOutputArtifact = viewModel::moveRunOutput,
                onCanvasViewportCenterChanged = viewModel::updateCameraCenter,
                onCanvasZoomLevelChanged = viewModel::changeCanvasZoom,
                canvasViewState = uiState.selectedWorkflowDraft?.let { workflow -> viewModel.getViewport(workflow) },
                onRemoveCanvasItem = viewModel::removeCanvasItem,
                onRemoveInputBinding = viewModel::removeInputBinding,
                onRemoveDirectInputSource = viewModel::removeDirectSource,
                onRemovePortConnection = viewModel::removeConnection,
                onOpenPath = viewModel::openArtifact,
                onRetryFailedItems = { runId, workerId -> BuilderNavigationScreen.retryFailedItems(viewModel, uiState, runId, workerId) },
                onShowItemLogs = { runId, workerId -> BuilderNavigationScreen.showRunWorkerLogs(viewModel, runId, workerId) },
                onRevealPath = viewModel::openOutputFolder,
                onDeleteWorker = viewModel::removeWorker,
                onSwitchWorkerVersion = viewModel::switchWorkerVersion,
                onConfigUpdate = viewModel::setWorkerConfig,
                onSelectFile = { formats, onChosen -> BuilderNavigationScreen.processItems(viewModel, formats, onChosen) },
                onSelectFolder = { onChosen -> viewModel.chooseInputFolder { path -> path?.let(onChosen) } },
                onInvokeUIOperation = viewModel::runWorkerOperation,
                onOpenWorkerInBuilder = { worker -> BuilderNavigationScreen.selectWorkerPlugin(onOpenWorkerInBuilder, worker) },
                onOpenLibrary = onOpenLibrary,
                onOpenFlowControls = onOpenFlowControls,
                onViewWorkerInLibrary = { worker -> BuilderNavigationScreen.forwardWorkerPlugin(onViewWorkerInLibrary, worker) },
                projectPath = uiState.currentProject?.folderPath,
                templates = uiState.templates,
                onSaveWorkerAsTemplate = viewModel::startWorkerRun,
                onAddWorkerFromTemplate = viewModel::runWorkerTemplate,
                onDeleteTemplate = viewModel::removeWorkflow2,
                workflowTemplates = uiState.workflowTemplates,
                onSaveWorkflowAsTemplate = { name, note, clearSecrets, existingId ->
                    BuilderNavigationScreen.updateEntry(viewModel, name, note, clearSecrets, existingId)
                },
                requestedPage = requestedWorkflowPanelPage,
                onRequestedPageConsumed = onRequestedWorkflowPanelPageConsumed,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
    }
}

/**
 * Holds stateless helpers used by the composables' lambdas and by the builder's sidebar summary.
 * Each takes the view model, state or callback it needs as parameters, so calling them keeps no
 * data between calls.
 */
object BuilderNavigationScreen {
    /**
     * Turn a run manifest into one description the panel can show, or null
     * when the run has no result to show.
     */
    internal fun summarizeRun(manifest: com.quameren.desktop.domain.models.builder.WorkflowRunManifest): RunSummary? =
        when (val resolved = com.quameren.desktop.domain.models.builder.resolveRunOutput(manifest)) {
            // A Route that ended the run by design has no result files.
            is com.quameren.desktop.domain.models.builder.RunResolution.Route -> RunSummary(
                workflowName = manifest.workflowName,
                primaryResultPath = null,
                isPrimaryResult = false,
            )

            is com.quameren.desktop.domain.models.builder.RunResolution.Resolved -> {
                // Only the resolved output's artifact list decides the summary path. A Route
                // resolution never reaches this branch.
                val artifacts = resolved.output.artifacts
                val first = artifacts.firstOrNull()
                // One artifact points at its own file. Several point at the parent folder of the
                // first one. None gives null. For example, "/out/a.csv" alone yields "/out/a.csv",
                // while "/out/a.csv" with "/out/b.csv" yields "/out". A bare file name with no
                // parent also yields null.
                val folder = when {
                    artifacts.size == 1 -> first?.path
                    first != null -> java.io.File(first.path).parentFile?.absolutePath
                    else -> null
                }
                // isPrimaryResult copies the output's explicit flag. The panel can therefore tell
                // a result the user chose apart from one that was simply resolved.
                RunSummary(
                    workflowName = manifest.workflowName,
                    primaryResultPath = folder,
                    isPrimaryResult = resolved.output.explicit,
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

    /**
     * Looks the id up in the project list read at call time, not at composition. A missing id
     * silently does nothing, and in that case onDismiss is not called either.
     */
    internal fun selectProjectById(
        project: State<ProjectListState>,
        projectId: String,
        viewModel: WorkflowManagerViewModel,
        onDismiss: () -> Unit,
    ) {
        // firstOrNull takes the first project with that id. If ids repeat, any later duplicates
        // are ignored.
        readRunState(project).projects
            .firstOrNull { it.id == projectId }
            ?.let { selected ->
                viewModel.loadProject(selected)
                // onDismiss runs only after loadProject has been called, so the caller's change
                // handler follows the load request.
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
     * runAutomationNow throws.
     */
    private fun confirmDialog(viewModel: WorkflowManagerViewModel, state: MutableState<Boolean>) {
        writeDialogVisible(state, false)
        viewModel.runAutomationNow()
    }

    /**
     * Pinned artifacts are opened through the same openArtifact path as file tree entries, using
     * the stored path.
     */
    internal fun openPinnedArtifact(viewModel: WorkflowManagerViewModel, artifact: PinnedArtifact) {
        viewModel.openArtifact(artifact.path)
    }

    /**
     * Unpinning goes by the artifact's id, not its path, so two pins of one file are removed
     * separately.
     */
    internal fun unpinArtifact(viewModel: WorkflowManagerViewModel, artifact: PinnedArtifact) {
        viewModel.unpinArtifact(artifact.id)
    }

    // Keeps the pane width between 220 and 520 dp while dragging.
    internal fun resizePane(width: MutableState<Dp>, delta: Dp) {
        // The drag delta is added to the current width before clamping. Successive drag events
        // therefore accumulate from wherever the last one left off.
        width.value = clampPaneWidth(width.value + delta, 220.dp, 520.dp)
    }

    private fun showDialog(state: MutableState<Boolean>) {
        writeDialogVisible(state, true)
    }

    /**
     * Renames the workflow that is currently selected in the given state snapshot. When no
     * workflow is selected, the new name is dropped without calling the view model.
     */
    internal fun forwardSelectionTo(
        ui: BuilderUiState,
        viewModel: WorkflowManagerViewModel,
        name: String,
    ) {
        ui.selectedWorkflowId?.let { viewModel.renameWorkflow(it, name) }
    }

    /**
     * Used by the workflow panel's unpin action. Like unpinArtifact, it removes the pin by id.
     */
    internal fun removePinnedArtifact(viewModel: WorkflowManagerViewModel, artifact: PinnedArtifact) {
        viewModel.unpinArtifact(artifact.id)
    }

    // A cancelled choice reports nothing.
    internal fun processItems(
        viewModel: WorkflowManagerViewModel,
        formats: List<com.quameren.workerplugin.sdk.domain.ArtifactFormat>,
        onResult: (String) -> Unit,
    ) {
        viewModel.chooseInputFile(formats) { path -> path?.let(onResult) }
    }

    /**
     * Plans the item retry of [workerId] from the folder of run [runId]; a run that is no longer
     * listed is ignored. A relative run path is read under the project folder.
     */
    internal fun retryFailedItems(viewModel: WorkflowManagerViewModel, ui: BuilderUiState, runId: String, workerId: String) {
        // The run is found by id among the current run summaries. If no summary matches, the retry
        // request is dropped.
        val run = ui.runSummaries.firstOrNull { it.runId == runId } ?: return
        // An absolute run path is used as-is. A relative one is resolved against the project
        // folder, so "runs/r7" under "/work/proj" becomes "/work/proj/runs/r7". Without an open
        // project, the method returns without doing anything.
        val folder = java.io.File(run.runPath).takeIf { it.isAbsolute }
            ?: java.io.File(ui.currentProject?.folderPath ?: return, run.runPath)
        // The view model receives the worker id and the resolved run folder's path as a string.
        viewModel.addWorkerToWorkflow(workerId, folder.path)
    }

    // The run is put on the canvas first, since worker logs are read from the canvas run.
    internal fun showRunWorkerLogs(viewModel: WorkflowManagerViewModel, runId: String, workerId: String) {
        viewModel.selectCanvasRun(runId)
        viewModel.showWorkerLogs(workerId)
    }

    /**
     * Forwards the instance's plugin id, not its instance id, so the builder opens the plugin
     * behind this canvas worker.
     */
    internal fun selectWorkerPlugin(onWorkerSelected: (String) -> Unit, instance: WorkerInstance) {
        onWorkerSelected(instance.workerPluginId)
    }

    /**
     * Also passes the plugin id, which lets the library show the plugin entry for this canvas
     * worker.
     */
    internal fun forwardWorkerPlugin(onWorkerSelected: (String) -> Unit, instance: WorkerInstance) {
        onWorkerSelected(instance.workerPluginId)
    }

    /**
     * The panel's caller passes its arguments positionally as name, note, clearSecrets and
     * existingId. These land in key, value, enabled and note here, so the parameter named note
     * carries the existing template id.
     */
    internal fun updateEntry(
        viewModel: WorkflowManagerViewModel,
        key: String,
        value: String,
        enabled: Boolean,
        note: String?,
    ) {
        // The canvas passes "" when no existing template is replaced.
        viewModel.startWorkflowRun(key, value, enabled, note?.ifEmpty { null })
    }
}
