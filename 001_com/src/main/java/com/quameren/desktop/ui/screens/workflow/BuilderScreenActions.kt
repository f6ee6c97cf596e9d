/*
 * Opens a stored workflow run into a builder tab, answers agent requests to close the open
 * project, and applies single workflow edits such as adding a worker, switching a worker's
 * version, changing a worker's config, unpinning an artifact or placing dropped files on the
 * canvas. Each mutating action follows the same order: it writes through the repository's
 * updateWorkflow, stops if that returns null, mirrors the persisted workflow into the tab state,
 * then records analytics and a log line. Small launcher classes collect flows (queue runs and
 * events, MCP task state, MCP mutation signals, project store changes) and hand each emission to a
 * collector that calls back into BuilderScreenActions. The run loader captures a generation and
 * run id when it is built, and it applies its result only while the owner still reports the same
 * values.
 */
package com.quameren.desktop.ui.screens.workflow

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.agentcontrol.AgentControlCallbacks.ProjectCloseCallback
import com.quameren.desktop.agentcontrol.AgentProjectLifecycleConflictException
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.workerAttributes
import com.quameren.desktop.analytics.workerInstanceAttributes
import com.quameren.desktop.analytics.workflowAttributes
import com.quameren.desktop.analytics.workflowSummaryAttributes
import com.quameren.desktop.datastore.ProjectStoreChange
import com.quameren.desktop.domain.logging.LogBucket
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.AutomationQueue
import com.quameren.desktop.domain.usecases.builder.BuilderItem
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunEvent
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.desktop.mcp.IpekMcpRunTaskSummary
import com.quameren.desktop.mcp.McpWorkflowMutationSignal
import com.quameren.desktop.ui.screens.workflow.WorkflowScreenState.WorkerUiState
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import io.github.oshai.kotlinlogging.KLogger
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Holds the load generation and run id captured at creation, so runSuspend can tell whether its
 * result is still wanted. As a ViewModel it supplies viewModelScope, which the project close
 * callbacks run in.
 */
internal class BuilderScreenActions(
    private val generation: Long,
    private val owner: BuilderScreenModel,
    private val baseDir: String,
    private val tabId: String,
    private val tabState: WorkflowTabState,
    private val runId: String,
) : ViewModel() {
    /**
     * Each close runs as async in viewModelScope and is awaited, so the caller suspends until the
     * close finishes in the view model's scope. If that scope is cancelled, await throws a
     * cancellation instead of returning a Result.
     */
    private inner class ProjectCloser : ProjectCloseCallback {
        override suspend fun closeProject(project: Project): Result<Unit> =
            viewModelScope.async { closeProjectNow(project) }.await()

        /**
         * Checks the requested id against the project open at the moment the block runs. A missing
         * project and a mismatched id both come back as failure Results, not thrown errors, and
         * the failure message for a mismatch names both ids.
         */
        override suspend fun closeProjectById(id: String): Result<Unit> =
            viewModelScope.async {
                val current = _state.value.project
                when {
                    current == null -> Result.failure(
                        AgentProjectLifecycleConflictException("No Ipek project is currently open.")
                    )
                    current.id != id -> Result.failure(
                        AgentProjectLifecycleConflictException(
                            "The open project changed. Expected $id but found ${current.id}."
                        )
                    )
                    else -> {
                        // Reached only when the open project's id equals the requested id, so the
                        // project that gets cleared is the one the caller asked about.
                        clearOpenProject()
                        Result.success(Unit)
                    }
                }
            }.await()
    }

    /**
     * Bundles the inputs for one workflow edit: an optional guard against running tabs, the write
     * through the repository, optional save analytics, then the tab update and a log line.
     */
    private class UpdateWorkflowLambda(
        val checkExisting: Boolean,
        val presenter: BuilderScreenActions,
        val tabId: String,
        val trackSave: Boolean,
        val mutationStatus: String,
        val mutationLog: String,
        val repository: WorkflowRepository,
        val transform: (Workflow) -> Workflow,
    ) {
        /**
         * If updateWorkflow returns null, or the transform returns the same instance, the method
         * returns before any analytics, tab update or log line.
         */
        suspend fun invokeWith(scope: CoroutineScope) {
            // Only a tab whose isRunning is true stops the edit. A missing tab gives null, which
            // is not true, so the edit still goes ahead.
            if (checkExisting) {
                val existing = presenter.stateFlow.value.tabs[tabId]
                if (existing?.isRunning == true) return
            }
            // The flag is written inside the repository's lambda and read only after
            // updateWorkflow has returned.
            var mutated = false
            val persisted = try {
                repository.updateWorkflow(tabId) { current ->
                    // Only a transform that returns a new instance counts as a change.
                    transform(current).also { mutated = it !== current }
                }
            } catch (error: Throwable) {
                // On the JVM, kotlinx coroutines' CancellationException is this same
                // java.util.concurrent type, so coroutine cancellation is passed on, not turned
                // into an error message.
                if (error is CancellationException) throw error
                // Falls back to a generic message when the error carries none; only cancellation
                // is rethrown.
                presenter.showError(error.message ?: "Could not update this workflow.")
                // After showing the error, the tab keeps its previous workflow and no analytics
                // are sent.
                return
            } ?: return
            if (!mutated) return
            // Sends two events on save. The Map plus operator lets the right-hand keys replace any
            // of the same name in the workflow attributes, so mutationStatus and mutationLog
            // always win.
            if (trackSave) {
                presenter.tracker.track(
                    AnalyticsEvent.WORKFLOW_SAVED,
                    workflowAttributes(persisted) +
                        mapOf(
                            AnalyticsKey.MUTATION_STATUS to mutationStatus,
                            AnalyticsKey.MUTATION_LOG to mutationLog,
                        ),
                )
                presenter.tracker.track(
                    AnalyticsEvent.WORKFLOW_STRUCTURE_CAPTURED,
                    workflowSummaryAttributes(persisted) +
                        mapOf(AnalyticsKey.TRIGGER to "workflow_saved"),
                )
            }
            // The tab receives the workflow returned by the repository, not the transform's raw
            // output, so the UI shows what was actually stored.
            presenter.updateTab(tabId) { tab ->
                withUpdatedWorkflow(presenter, persisted, mutationStatus, tab)
            }
            presenter.logger.info { mutationLog }
        }

        private fun withUpdatedWorkflow(
            presenter: BuilderScreenActions,
            workflow: Workflow,
            status: String,
            tab: WorkflowTabState,
        ): WorkflowTabState {
            // The returned pair carries the selection target first and the detail draft second.
            // Both are recomputed against the persisted workflow, not kept from the previous one.
            val selection = presenter.resolveSelection(tab, workflow)
            // workflow and executableWorkflow are set to the same instance, so after an edit the
            // tab runs exactly what it shows.
            return tab.copy(
                workflow = workflow,
                executableWorkflow = workflow,
                statusMessage = status,
                selectionTarget = selection.first,
                detailDraft = selection.second,
            )
        }
    }

    private class CoordinatedRunsCollector(val presenter: BuilderScreenActions) {
        suspend fun collectRuns(runs: List<BuilderItem>) {
            presenter.applyCoordinatedRuns(runs)
        }
    }

    /**
     * invokeWith suspends for as long as the queue's runs flow keeps emitting, and hands every
     * list to applyCoordinatedRuns. It returns only when the flow completes or the collecting
     * coroutine is cancelled.
     */
    private class CoordinatedRunsLauncher(
        val queue: AutomationQueue,
        val presenter: BuilderScreenActions,
    ) {
        suspend fun invokeWith(scope: CoroutineScope) {
            val collector = CoordinatedRunsCollector(presenter)
            queue.runs.collect(collector::collectRuns)
        }
    }

    private class RunEventCollector(val presenter: BuilderScreenActions) {
        /**
         * Ignores events for another project and for workflows without an open tab. State from the
         * queue is applied only when the tab has no active local execution job. A null job counts
         * as inactive, so the event is applied.
         */
        suspend fun handleRunEvent(event: CoordinatedRunEvent) {
            val workflowId = event.request.workflowId
            if (event.request.projectId != presenter.stateFlow.value.project?.id) return
            val tab = presenter.stateFlow.value.tabs[workflowId] ?: return
            if (tab.executionJob?.isActive != true) {
                presenter.applyRunState(
                    workflowId = workflowId,
                    executionState = event.executionState,
                    forceExpandedTimeline = false,
                )
            }
        }
    }

    private class RunEventLauncher(
        val queue: AutomationQueue,
        val presenter: BuilderScreenActions,
    ) {
        /**
         * Collects queue events for as long as the flow runs, one RunEventCollector call per
         * event.
         */
        suspend fun invokeWith(scope: CoroutineScope) {
            val collector = RunEventCollector(presenter)
            queue.events.collect(collector::handleRunEvent)
        }
    }

    private class McpTaskStateCollector(val presenter: BuilderScreenActions) {
        /**
         * Forwards each MCP task list unchanged to the presenter.
         */
        suspend fun onMcpTasksChanged(tasks: List<IpekMcpRunTaskSummary>) {
            presenter.applyMcpTasks(tasks)
        }
    }

    private class McpTaskStateLauncher(
        val service: IpekMcpRunTaskService,
        val presenter: BuilderScreenActions,
    ) {
        suspend fun invokeWith(scope: CoroutineScope) {
            val collector = McpTaskStateCollector(presenter)
            service.tasksState.collect(collector::onMcpTasksChanged)
        }
    }

    private class McpMutationCollector(val presenter: BuilderScreenActions) {
        /**
         * With no repository nothing happens. A workflow missing from the repository, or a
         * workflow without an open tab, triggers a full reload. The lookup runs before the tab
         * check, so both cases hit the repository.
         */
        suspend fun handleMutation(workflowId: String) {
            val repository = presenter.repository ?: return
            val tab = presenter.stateFlow.value.tabs[workflowId]
            val workflow = repository.findWorkflow(workflowId)
            if (workflow == null) {
                presenter.reloadAll()
                return
            }
            if (tab == null) {
                presenter.reloadAll()
                return
            }
            // Skips while the tab runs or has an active job. It also skips when the stored
            // workflow is structurally equal (==) to the tab's, so a repeated signal with no real
            // change leaves the status message alone.
            if (tab.isRunning || tab.executionJob?.isActive == true || workflow == tab.workflow) return
            presenter.updateTab(workflowId) { current ->
                markAsMcpUpdated(workflow, current)
            }
        }

        /**
         * Only the two workflow fields and the status change. Selection, drafts and worker states
         * stay as they were.
         */
        private fun markAsMcpUpdated(workflow: Workflow, tab: WorkflowTabState): WorkflowTabState =
            tab.copy(
                workflow = workflow,
                executableWorkflow = workflow,
                statusMessage = "Workflow updated by MCP agent",
            )
    }

    private class McpMutationLauncher(
        val signal: McpWorkflowMutationSignal,
        val presenter: BuilderScreenActions,
    ) {
        suspend fun invokeWith(scope: CoroutineScope) {
            val collector = McpMutationCollector(presenter)
            signal.flow.collect(collector::handleMutation)
        }
    }

    private class ProjectChangeCollector(
        val projectId: String,
        val presenter: BuilderScreenActions,
    ) {
        /**
         * Store changes for other projects are ignored. With no watcher, a matching change also
         * does nothing.
         */
        suspend fun onProjectChanged(event: ProjectStoreChange) {
            if (event.projectId == projectId) {
                presenter.watcher?.refresh()
            }
        }
    }

    /**
     * Loads the run's summary, manifest and artifacts on the owner's I/O context inside
     * runCatching, so a failure at any step goes to onFailure. The folder comes from the workflow
     * captured in tabState at creation, not from the tab's current workflow.
     */
    suspend fun CoroutineScope.runSuspend() {
        runCatching {
            withContext(owner.ioContext) {
                val folder = WorkflowRunStore(File(baseDir)).workflowFolder(tabState.workflow)
                // getOrThrow turns a failed Result into an exception that the surrounding
                // runCatching captures.
                val summary = owner.runReader.loadSummary(folder, runId).getOrThrow()
                // Reuse the cached manifest only while it is current and its run folder still exists.
                val manifest = tabState.runManifests
                    .firstOrNull { it.runId == runId }
                    ?.takeIf { it.updatedAt == summary.updatedAt && File(it.runPath).isDirectory }
                    ?: owner.runReader.loadManifest(folder, runId).getOrThrow()
                // While the tab is running and the manifest is still CREATED or RUNNING, no logs
                // are read and the artifacts are empty. Any other status, or a tab that is not
                // running, loads them from the manifest's run path.
                val artifacts = if (
                    tabState.isRunning &&
                    manifest.status in setOf(WorkflowRunStatus.CREATED, WorkflowRunStatus.RUNNING)
                ) {
                    emptyList()
                } else {
                    owner.runReader.loadLogs(File(manifest.runPath))
                }
                Triple(summary, manifest, artifacts)
            }
        }.onSuccess { (summary, manifest, artifacts) ->
            // Apply the result only if no newer load has started in the meantime.
            if (generation == owner.loadGeneration && runId == owner.activeRunId) {
                // The run path is marked as opened only when the result is actually applied.
                owner.recentRuns.markOpened(manifest.runPath)
                // The new entry is appended and then deduplicated, and distinctBy keeps the first
                // match. For example, if the tab already holds a summary for r1 and the loaded one
                // is also r1, the existing entry stays. The lists are then sorted with the
                // created-at comparators.
                owner.updateTab(tabId) { tab ->
                    tab.copy(
                        runSummaries = (tab.runSummaries + summary)
                            .distinctBy { it.runId }
                            .sortedWith(RunSummaryCreatedAtComparator()),
                        runManifests = (tab.runManifests + manifest)
                            .distinctBy { it.runId }
                            .sortedWith(RunManifestCreatedAtComparator()),
                        runHistoryHasOlder = false,
                        selectedLogRunId = manifest.runId,
                        pendingRunPreparation = manifest.runId.takeUnless {
                            // A live run on a running tab gets null here. Any other run gets its
                            // id as the pending preparation.
                            tab.isRunning && manifest.status in setOf(WorkflowRunStatus.CREATED, WorkflowRunStatus.RUNNING)
                        },
                        pinnedArtifacts = artifacts,
                        historicalLogTagFilters = emptySet(),
                    )
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // This path writes workflowError without checking generation or activeRunId, falling
            // back to a fixed message when the error has none.
            owner.updateTab(tabId) { tab ->
                tab.copy(
                    workflowError = error.message ?: "The selected run could not be opened.",
                    runHistoryHasOlder = false,
                )
            }
            // finishRunOpen is called here on failure only. The success branch does not call it.
            owner.finishRunOpen(tabId)
        }
    }
    /**
     * Wraps a Job so a caller can suspend on it and get a fixed false result once it ends.
     */
    class JobJoinWaiter(
        private val job: Job,
    ) {
        // Waits for the job to complete, then reports false.
        suspend fun CoroutineScope.runSuspend(): Boolean {
            // join returns whether the job completed, failed or was cancelled. It throws only if
            // the waiting coroutine is itself cancelled.
            job.join()
            return false
        }
    }
}

/**
 * Moves one worker to another version of its plugin. It loads that plugin version on demand, then
 * rewrites the worker's type id through the repository.
 */
internal class SwitchWorkerVersionAction(
    private val workflowId: String,
    private val workerId: String,
    private val version: Int,
    private val workflow: Workflow,
    private val workflowTabState: WorkflowTabState,
    private val repository: WorkflowRepository,
    private val workerPluginManager: WorkerPluginManager,
    private val pluginRegistry: WorkerRuntimeRegistry,
    private val updateState: (String, (WorkflowTabState) -> WorkflowTabState) -> Unit,
    private val inputFilesSummary: (WorkerInstance, Workflow) -> List<String>,
    private val reportError: (String) -> Unit,
    private val analyticsTracker: AnalyticsTracker,
    private val logger: KLogger,
) {
    /**
     * Stops early, without a message, when the worker is absent from the captured workflow or
     * already has the target type id.
     */
    suspend fun run() {
        val worker = workflow.workers.firstOrNull { it.id == workerId } ?: return
        // A blank plugin id falls back to the base plugin id derived from the worker's current
        // type id. The target id is then built from that plugin id and the requested version.
        val pluginId = worker.workerPluginId.ifBlank { WorkerVersionKey.basePluginId(worker.workerTypeId) }
        val newTypeId = WorkerVersionKey.runtimeId(pluginId, version)
        if (worker.workerTypeId == newTypeId) return

        // Loads the package only when the registry lacks the target id. Success and AlreadyLoaded
        // continue; a load failure or an SDK mismatch reports an error and stops before anything
        // is written.
        if (pluginRegistry.get(newTypeId) == null) {
            when (val loadResult = workerPluginManager.loadPackageVersion(pluginId, version)) {
                is WorkerPluginLoadResult.Success, is WorkerPluginLoadResult.AlreadyLoaded -> Unit
                is WorkerPluginLoadResult.Failure -> {
                    reportError("Failed to load $pluginId v$version: ${loadResult.message}")
                    return
                }
                is WorkerPluginLoadResult.IncompatibleSdk -> {
                    reportError(
                        "Worker $pluginId v$version requires SDK ${loadResult.requiredSdk}, " +
                            "but Velora provides ${loadResult.currentSdk}.",
                    )
                    return
                }
            }
        }

        // Set inside the repository lambda. If the stored workflow no longer has the worker, the
        // lambda returns it unchanged and this stays null.
        var switchedWorker: WorkerInstance? = null
        val updated = repository.updateWorkflow(workflowId) { wf ->
            switchedWorker = wf.workers.firstOrNull { it.id == workerId } ?: return@updateWorkflow wf
            wf.switchWorkerType(workerId, newTypeId, pluginRegistry)
        } ?: return
        // A null here means the worker vanished from storage, so the UI and analytics are not
        // touched even though updateWorkflow returned a workflow.
        if (switchedWorker == null) return
        // Prefers the worker from the updated workflow, then the one read from storage, then the
        // one from the workflow captured at construction.
        val resolvedWorker = updated.workers.firstOrNull { it.id == workerId } ?: switchedWorker ?: worker
        // Built only when the captured tab state already holds a state for this worker. Only
        // inputFiles is recomputed, and every other field comes from that earlier snapshot.
        val ws = workflowTabState.workerStates[workerId]?.copy(
            inputFiles = inputFilesSummary(resolvedWorker, updated),
        )
        updateState(workflowId) { state ->
            state.copy(
                workflow = updated,
                executableWorkflow = updated,
                workerStates = if (ws != null) state.workerStates + (workerId to ws) else state.workerStates,
                statusMessage = "Switched ${resolvedWorker.effectiveDisplayName} to v$version",
            )
        }
        // The version number goes into the attributes, tagged as a worker_version change.
        analyticsTracker.track(
            AnalyticsEvent.WORKER_CONFIG_CHANGED,
            updated.workerAttributes(workerId) +
                mapOf(
                    AnalyticsKey.WORKFLOW_ID to workflowId,
                    AnalyticsKey.PARAM_TYPE to "worker_version",
                    AnalyticsKey.WORKER_VERSION to version,
                ),
        )
        logger.info { "Switched worker $workerId ($pluginId) to v$version" }
    }
}

/**
 * Replaces one worker's config through the repository and then mirrors the result into the tab,
 * including a recomputed selection and detail draft.
 */
internal class UpdateWorkerConfigAction(
    private val workflowId: String,
    private val workerId: String,
    private val config: WorkerConfig,
    private val repository: WorkflowRepository,
    private val workflowTabState: WorkflowTabState,
    private val updateState: (String, (WorkflowTabState) -> WorkflowTabState) -> Unit,
    private val inputFilesSummary: (WorkerInstance, Workflow) -> List<String>,
    private val selectionStateFor: (WorkflowTabState, Workflow) -> Pair<WorkflowSelectionTarget?, NodeDetailDraft?>,
    private val analyticsTracker: AnalyticsTracker,
    private val logger: KLogger,
) {
    suspend fun run() {
        var updatedWorker: WorkerInstance? = null
        val workflow = repository.updateWorkflow(workflowId) { wf ->
            updatedWorker = wf.workers.firstOrNull { it.id == workerId } ?: return@updateWorkflow wf
            wf.updateWorkerConfig(workerId, config)
        } ?: return
        // A worker missing from the stored workflow ends the action with no UI change, no
        // analytics and no log line.
        val worker = updatedWorker ?: return
        val resolvedWorker = workflow.workers.firstOrNull { it.id == workerId } ?: worker
        val ws = workflowTabState.workerStates[workerId]?.copy(
            inputFiles = inputFilesSummary(resolvedWorker, workflow),
        )
        updateState(workflowId) { state ->
            val (selection, draft) = selectionStateFor(state, workflow)
            state.copy(
                workflow = workflow,
                executableWorkflow = workflow,
                workerStates = if (ws != null) state.workerStates + (workerId to ws) else state.workerStates,
                statusMessage = "Worker config updated: ${resolvedWorker.effectiveDisplayName}",
                selectionTarget = selection,
                nodeDetailDraft = draft,
            )
        }
        // IS_REQUIRED and USED_DEFAULT are sent as null, with the change tagged as worker_config.
        analyticsTracker.track(
            AnalyticsEvent.WORKER_CONFIG_CHANGED,
            workflow.workerAttributes(workerId) +
                mapOf(
                    AnalyticsKey.WORKFLOW_ID to workflowId,
                    AnalyticsKey.PARAM_TYPE to "worker_config",
                    AnalyticsKey.IS_REQUIRED to null,
                    AnalyticsKey.USED_DEFAULT to null,
                ),
        )
        logger.info { "Updated worker config: $workerId" }
    }
}

/**
 * Removes a pinned artifact's reference and its canvas item in one workflow write, then deletes
 * the stored artifact.
 */
internal class UnpinArtifactAction(
    private val workflowId: String,
    private val artifact: PinnedArtifact,
    private val repository: WorkflowRepository,
    private val updateState: (String, (WorkflowTabState) -> WorkflowTabState) -> Unit,
    private val pinnedRefsFor: (String) -> List<PinnedArtifactRef>,
) {
    suspend fun run() {
        val updated = repository.updateWorkflow(workflowId) { wf ->
            wf.removePinnedArtifactRef(artifact.toRef())
                .removeCanvasItem(artifact.id)
        } ?: return
        // Deletion happens only after the workflow write returned a result. A null from
        // updateWorkflow leaves the stored artifact in place.
        repository.deletePinnedArtifact(artifact.id)
        // The pinned list is recomputed from the updated workflow's id, not by filtering out the
        // single artifact.
        updateState(workflowId) {
            it.copy(
                workflow = updated,
                executableWorkflow = updated,
                statusMessage = "Unpinned artifact",
                pinnedArtifacts = pinnedRefsFor(updated.id),
            )
        }
    }
}

/**
 * Maps the presenter state, the file tree state and the logs field by field into one
 * DashboardUiState, without calling any suspending function.
 */
internal class CombineScreenStateAction {
    suspend operator fun invoke(
        presenter: BuilderScreenActions.PresenterState,
        fileTreeState: FileTreeState,
        logs: Map<String, LogBucket>,
    ): DashboardUiState = DashboardUiState(
        projects = presenter.projects,
        fileTree = fileTreeState.fileTree,
        expandedPaths = fileTreeState.expandedPaths,
        isRefreshingTree = fileTreeState.isRefreshing,
        logs = logs,
        selectedProject = presenter.selectedProject,
        recentProjects = presenter.recentProjects,
        statusMessage = presenter.status,
        errorMessage = presenter.error,
        isLoading = presenter.loading,
        lastUpdated = presenter.lastUpdated,
    )
}

// Diagonal offset between consecutive dropped items placed on the canvas.
private const val CANVAS_STACK_OFFSET_PX = 28f

/**
 * Makes sure the worker's plugin version is loaded, appends a new worker instance to the workflow,
 * and gives it an idle UI state.
 */
private class WorkerLoader(
    private val runtimeId: String,
    private val screen: BuilderScreenActions,
    private val workflow: Workflow,
    private val workflowRepository: WorkflowRepository,
    private val workflowId: String,
    private val surface: String,
) {
    suspend fun runSuspend() {
        // A runtime id that does not parse gives null, which skips loading and goes straight to
        // adding. Loading is also skipped when the catalog already has this runtime id loaded.
        val key = WorkerVersionKey.parseRuntimeId(runtimeId)
        if (key != null && screen.workerCatalog().findLoaded(runtimeId) == null) {
            when (val result = screen.pluginManager().loadPackageVersion(key.pluginId, key.versionNumber)) {
                is WorkerPluginLoadResult.Success -> Unit
                is WorkerPluginLoadResult.Failure -> {
                    screen.showError(
                        "Failed to load ${key.pluginId} ${key.label}: ${result.message}",
                    )
                    // The same attributes go out twice: once as an ERROR_REPORTED event, and once
                    // with the exception attached through trackError.
                    val errorAttributes =
                        workflowAttributes(workflow) +
                            mapOf(
                                AnalyticsKey.SCREEN.pair("workflow_manager"),
                                AnalyticsKey.ERROR_CATEGORY.pair("worker_load"),
                                AnalyticsKey.WORKER_TYPE_ID.pair(runtimeId),
                                AnalyticsKey.ERROR_TYPE.pair(result.error::class.simpleName),
                                AnalyticsKey.ERROR_MESSAGE_SANITIZED.pair(result.message),
                            )
                    screen.tracker().track(
                        AnalyticsEvent.ERROR_REPORTED,
                        errorAttributes,
                    )
                    screen.tracker().trackError(
                        exception = result.error,
                        attributes = errorAttributes,
                        event = AnalyticsEvent.ERROR_REPORTED,
                    )
                    return
                }

                is WorkerPluginLoadResult.AlreadyLoaded -> Unit
                is WorkerPluginLoadResult.IncompatibleSdk -> {
                    screen.showError(
                        "Worker ${key.pluginId} ${key.label} requires SDK ${result.requiredSdk}, " +
                            "but Nimbra provides ${result.currentSdk}.",
                    )
                    return
                }
            }
        }

        val updatedWorkflow =
            workflowRepository.updateWorkflow(workflowId) { currentWorkflow ->
                addWorkerToWorkflow(runtimeId, screen, currentWorkflow)
            } ?: return
        // The new instance is taken to be the last worker in the returned list. last() throws if
        // that list is empty.
        val worker = updatedWorkflow.workers.last()
        // A fresh instance starts IDLE with a single initial log line and an input summary
        // computed against the updated workflow.
        val workerState =
            WorkflowScreenState.WorkerUiState(
                instanceId = worker.id,
                status = WorkerStatus.IDLE,
                logs = listOf("Worker initialized"),
                inputSummary = screen.workerInputSummary(worker, updatedWorkflow),
            )
        // The same updated workflow is passed as both the shown and the executable workflow, and
        // the new worker state is added under its instance id.
        screen.updateTab(workflowId) { tab ->
            withInstanceAdded(updatedWorkflow, updatedWorkflow, worker, workerState, tab)
        }
        screen.tracker().track(
            AnalyticsEvent.WORKER_ADDED,
            workflowAttributes(updatedWorkflow) +
                workerInstanceAttributes(worker) +
                mapOf(AnalyticsKey.ADD_SURFACE.pair(surface)),
        )
        screen.logger().info { describeUnconnectedWorker(worker, runtimeId) }
    }

    private fun addWorkerToWorkflow(
        typeId: String,
        screen: BuilderScreenActions,
        workflow: Workflow,
    ): Workflow {
        // The type id, the screen's worker catalog and its defaults are handed to addWorker
        // together with a fixed false argument.
        return workflow.addWorker(typeId, screen.workerCatalog(), false, screen.workerDefaults())
    }

    private fun withInstanceAdded(
        workflow: Workflow,
        executableWorkflow: Workflow,
        instance: WorkerInstance,
        workerState: WorkerUiState,
        tab: WorkflowTabState,
    ): WorkflowTabState {
        return tab.copy(
            workflow = workflow,
            executableWorkflow = executableWorkflow,
            workerStates = tab.workerStates + (instance.id to workerState),
            statusMessage = "Worker added: ${instance.effectiveDisplayName}",
        )
    }

    private fun describeUnconnectedWorker(
        instance: WorkerInstance,
        typeId: String,
    ): Any {
        // The string is returned as Any so it can serve directly as the log message lambda's
        // result.
        return "Added unconnected worker: ${instance.id} ($typeId)"
    }
}

/**
 * Turns dropped paths into static file or folder items on the canvas. Each item is offset from the
 * drop point or from the canvas center.
 */
private class DroppedFilesImporter(
    private val path: String,
    private val screen: BuilderScreenActions,
    private val files: List<String>,
    private val x: Float?,
    private val y: Float?,
) {
    suspend fun runSuspend() {
        val workflowsDirectory = File(path)
        // Reading runs on Dispatchers.IO. Paths for which readDroppedSource returns null are
        // dropped, so an empty list means nothing usable was dropped and nothing changes.
        val droppedSources =
            withContext(Dispatchers.IO) {
                FileItemReader(files, screen, workflowsDirectory).runSuspend()
            }

        if (droppedSources.isEmpty()) {
            return
        }

        // The presenter state is refreshed once if at least one source reports ready.
        if (droppedSources.any { it.isReady() }) {
            screen.presenterState().refresh()
        }
        // The center is read once, before the edit, so every item shares the same base position.
        val basePosition = screen.canvasCenter()
        // The first message picks singular or plural by count; for example, three sources give
        // "Added 3 items to canvas". The second message always uses the count.
        screen.announce(
            true,
            if (droppedSources.size == 1) {
                "Added to canvas"
            } else {
                "Added ${droppedSources.size} items to canvas"
            },
            "Added ${droppedSources.size} dropped source(s) to canvas",
        ) { workflow ->
            addItemsToWorkflow(droppedSources, x, y, basePosition, workflow)
        }
    }

    private fun addItemsToWorkflow(
        droppedSources: List<DroppedSource>,
        x: Float?,
        y: Float?,
        basePosition: CanvasPosition?,
        workflow: Workflow,
    ): Workflow {
        // An explicit drop point needs both x and y; otherwise the canvas center is used, and if
        // that is null too, items get no position. Each item moves 28 px right and down per index:
        // a drop at (100, 200) with three items places them at (100, 200), (128, 228) and (156,
        // 256).
        val updated =
            droppedSources.foldIndexed(workflow) { index, currentWorkflow, source ->
                val explicitPosition = if (x != null && y != null) CanvasPosition(x, y) else basePosition
                val itemPosition =
                    explicitPosition?.let { position ->
                        CanvasPosition(
                            x = position.x + index * CANVAS_STACK_OFFSET_PX,
                            y = position.y + index * CANVAS_STACK_OFFSET_PX,
                        )
                    }
                currentWorkflow.addCanvasItem(
                    kind =
                        if (source.isFolder()) {
                            CanvasItemKind.STATIC_FOLDER
                        } else {
                            CanvasItemKind.STATIC_FILE
                        },
                    payload = source.path(),
                    position = itemPosition,
                )
            }
        return updated
    }

    private class FileItemReader(
        private val files: List<String>,
        private val screen: BuilderScreenActions,
        private val file: File,
    ) {
        /**
         * Each path is resolved against the workflows directory by readDroppedSource, and null
         * results are skipped by mapNotNull.
         */
        fun runSuspend() = files.mapNotNull { sourcePath -> screen.readDroppedSource(File(sourcePath), file) }
    }
}
