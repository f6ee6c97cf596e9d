package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.workerAttributes
import com.quameren.desktop.domain.logging.LogBucket
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import io.github.oshai.kotlinlogging.KLogger

/**
 * Moves one worker to another package version, loading that version first if no runtime is
 * registered for it.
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
    suspend fun run() {
        val worker = workflow.workers.firstOrNull { it.id == workerId } ?: return
        // A blank plugin id falls back to the base id derived from the current type id.
        val pluginId = worker.workerPluginId.ifBlank { WorkerVersionKey.basePluginId(worker.workerTypeId) }
        val newTypeId = WorkerVersionKey.runtimeId(pluginId, version)
        // Already on the requested version, so nothing is written, reported or tracked.
        if (worker.workerTypeId == newTypeId) return

        // Load the package only when the registry has no runtime for this id. AlreadyLoaded counts
        // as success, so a concurrent load doesn't abort the switch.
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

        var switchedWorker: WorkerInstance? = null
        // The worker is read again inside the update so the fallback below reflects the stored
        // workflow, not the snapshot. If it is gone, the lambda returns the workflow unchanged.
        val updated = repository.updateWorkflow(workflowId) { wf ->
            switchedWorker = wf.workers.firstOrNull { it.id == workerId } ?: return@updateWorkflow wf
            wf.switchWorkerType(workerId, newTypeId, pluginRegistry)
        } ?: return
        // Prefer the worker after the switch, then the one seen in storage, then the original
        // snapshot, so a display name is always available.
        val resolvedWorker = updated.workers.firstOrNull { it.id == workerId } ?: switchedWorker ?: worker
        // Starts from the worker state captured at construction and refreshes only its input
        // files. With no existing entry, worker states are left as they are.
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
 * Replaces one worker's config and refreshes its input summary and the current selection.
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
        // The worker wasn't in the stored workflow, so the tab state is not touched.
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
        // The stored artifact is deleted only after the workflow no longer references it. A failed
        // update returns early and keeps it.
        repository.deletePinnedArtifact(artifact.id)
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
 * Maps presenter, file tree and log state onto the dashboard state field for field, with nothing
 * derived.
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
