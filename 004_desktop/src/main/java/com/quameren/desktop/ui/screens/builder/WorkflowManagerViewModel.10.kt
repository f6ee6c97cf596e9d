package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull

class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner,
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val pluginManager: WorkerPluginManager,
    private val analytics: AnalyticsTracker,
    private val projectDbStore: ProjectDbStore?,
) : ViewModel() {

    private val logger: KLogger = KotlinLogging.logger {}

    private val runHistoryStore = RunHistoryStore(projectDbStore)
    private val logRepository = LogRepository()

    private var generation = 0L
    private val _uiState = MutableStateFlow(ScreenState())
    private val stateMutex = Mutex()
    private var artifactJob: Job? = null

    /**
     * Load the worker plugins required by [workflows] that are not registered yet.
     * Returns one message per plugin that could not be loaded.
     */
    private suspend fun loadWorkflowPlugins(workflows: List<Workflow>): List<String> {
        val failures = mutableListOf<String>()
        // Each worker type id is canonicalised and ids that do not parse are dropped.
        // Deduplicating by runtimeId means a plugin version shared by several workers or workflows
        // is loaded once.
        val requestedRuntimeIds = workflows
            .flatMap { it.workers }
            .mapNotNull { WorkerVersionKey.parseRuntimeId(WorkerIdResolver.canonicalRuntimeId(it.workerTypeId)) }
            .distinctBy { it.runtimeId }

        requestedRuntimeIds.forEach { workerKey ->
            val runtimeId = workerKey.runtimeId
            // Loading is skipped only when both the worker type and its executor are registered.
            // If either is missing, a load is attempted.
            if (workerTypeRegistry.findWorkerType(runtimeId) != null && workflowUseCase.executorRegistry.hasExecutor(runtimeId)) {
                return@forEach
            }

            // A failure does not end the loop, so every remaining key is still tried. Success and
            // AlreadyLoaded add no message.
            when (val result = pluginManager.loadPackageVersion(workerKey.pluginId, workerKey.versionNumber)) {
                is WorkerPluginLoadResult.Success,
                is WorkerPluginLoadResult.AlreadyLoaded -> Unit
                is WorkerPluginLoadResult.Failure -> failures.add(
                    "Failed to load ${workerKey.pluginId} ${workerKey.label}: ${result.message}",
                )
                is WorkerPluginLoadResult.IncompatibleSdk -> failures.add(
                    "Cannot load ${workerKey.pluginId} ${workerKey.label}: " +
                        "requires SDK ${result.requiredSdk}, app has ${result.currentSdk}",
                )
            }
        }

        // An empty list means every required plugin was already present or loaded.
        return failures
    }

    /**
     * Clear the logs kept for [workflowId] in the current project.
     */
    private fun refreshRun(workflowId: String) {
        // The project id is null when no project is open and is passed on as null.
        val projectId = _uiState.value.project?.id
        logRepository.clearLogs(workflowId, projectId)
    }

    /**
     * Stop the running execution of the selected workflow:
     * 1. Asks the coordinator to stop the run, or cancels the execution job when there is no run request
     * 2. Marks running workers as cancelled, or as failed when the worker did not stop
     * 3. Updates the tab's execution state and status message
     * */
    fun stopExecution() {
        // With no selected workflow, or no tab for it, the call does nothing and logs nothing.
        val workflowId = _uiState.value.selectedWorkflowId ?: return
        val currentState = _uiState.value.workflowTabs[workflowId] ?: return
        val job = currentState.executionJob

        // A missing or already finished job leads only to a warning and leaves the tab state
        // unchanged.
        if (job != null && job.isActive) {
            logger.info { stoppingExecutionMessage() }
            analytics.track(
                event = AnalyticsEvent.WORKFLOW_RUN_CANCEL_CLICKED,
                props = AnalyticsBuckets.workflowBuckets(currentState.workflow) +
                    mapOf(AnalyticsKey.SOURCE.text("stop_button")),
            )

            viewModelScope.launch {
                try {
                    updateEntry(workflowId) { stopping ->
                        stopping.copy(statusMessage = "Stopping workflow...")
                    }

                    // requestId and job come from the tab snapshot taken before launch. A run
                    // started after this call is not the one stopped here.
                    val requestId = currentState.runRequestId
                    val orchestratorStopped = if (requestId != null) {
                        logRepository.requestStop(requestId)
                        // A timeout (null) counts as not stopped.
                        val result = withTimeoutOrNull(31_000L) {
                            // The job is not cancelled on this path. It must end by itself once
                            // the coordinator acts on requestStop, so the wait is bounded at 31
                            // seconds.
                            job.join()
                            false
                        }
                        result == false
                    } else {
                        // Without a run request there is no coordinator to ask, so the job is
                        // cancelled directly. It counts as stopped once it has completed.
                        job.cancelAndJoin()
                        true
                    }

                    // This is null when there is no run request or the coordinator has no record
                    // of it. Null counts as neither hung nor timed out.
                    val finalStatus = requestId?.let { id ->
                        logRepository.coordinatedRun(id)?.status
                    }
                    // The run counts as still executing if the coordinator reports HUNG or
                    // TIMED_OUT, or if the job did not finish within the wait. Either case leaves
                    // the tab Failed with a restart message instead of NotStarted.
                    val executorStillRunning =
                        finalStatus == CoordinatedRunStatus.HUNG ||
                        finalStatus == CoordinatedRunStatus.TIMED_OUT ||
                        !orchestratorStopped

                    updateEntry(workflowId) { finished ->
                        val cancelledWorkers = finished.workerStates.mapValues { (_, workerState) ->
                            if (workerState.status == WorkerStatus.RUNNING) {
                                workerState.copy(
                                    status = if (executorStillRunning) {
                                        // The worker code may still be running, so it is marked
                                        // FAILED rather than CANCELLED.
                                        WorkerStatus.FAILED
                                    } else {
                                        WorkerStatus.CANCELLED
                                    },
                                )
                            } else {
                                // Workers that had already completed or failed keep their status.
                                workerState
                            }
                        }
                        // Clearing runRequestId and executionJob makes a second stop call only log
                        // a warning.
                        finished.copy(
                            workerStates = cancelledWorkers,
                            isExecuting = false,
                            executionState = if (executorStillRunning) {
                                WorkflowExecutionState.Failed(
                                    "Worker code did not stop. Restart Ipek before running this workflow again.",
                                )
                            } else {
                                WorkflowExecutionState.NotStarted
                            },
                            statusMessage = if (executorStillRunning) {
                                "Worker did not stop — restart Ipek"
                            } else {
                                "Workflow stopped by user"
                            },
                            runRequestId = null,
                            executionJob = null,
                        )
                    }
                    setLoadingFlag()
                    runHistoryStore.refresh()

                    if (executorStillRunning) {
                        logger.error { "Workflow worker did not cooperate with cancellation" }
                    } else {
                        logger.info { "Workflow execution stopped successfully" }
                    }
                } catch (e: Exception) {
                    logger.error(e) { "Error while stopping workflow" }

                    updateEntry(workflowId) { failed ->
                        failed.copy(
                            isExecuting = false,
                            executionState = WorkflowExecutionState.Failed(
                                "Stop failed: ${e.message}",
                            ),
                            statusMessage = "Error stopping workflow",
                            executionJob = null,
                        )
                    }
                    setLoadingFlag()
                }
            }
        } else {
            logger.warn { noActiveExecutionMessage() }
        }
    }

    /**
     * Apply execution state updates from the workflow use case to the correct workflow tab.
     *
     * @param renderWorkflow When `true`, a [WorkflowExecutionState.RunStarted] also passes its run path
     *   to the run history store.
     */
    private fun handleExecutionState(
        workflowId: String,
        state: WorkflowExecutionState,
        renderWorkflow: Boolean,
    ) {
        // Updates for a workflow whose tab is no longer open are dropped.
        val tab = _uiState.value.workflowTabs[workflowId] ?: return
        when (state) {
            is WorkflowExecutionState.RunStarted -> {
                scheduleWorkflow(workflowId, true)
                if (renderWorkflow) {
                    runHistoryStore.trackRun(state.runPath)
                }
                updateEntry(workflowId) { applyRunStarted(state, it) }
                logger.info { runStartedMessage(state) }
            }
            is WorkflowExecutionState.Running -> {
                val currentWorkerId = state.currentWorkerId
                // If the worker id is not found in the tab's workflow, the raw id is used as the
                // name.
                val workerName = tab.workflow.workers
                    .firstOrNull { it.id == currentWorkerId }
                    ?.effectiveDisplayName ?: currentWorkerId
                updateEntry(workflowId) { applyWorkerRunning(currentWorkerId, state, workerName, it) }
                setSelectionDirty(workflowId)
                logger.info { workerStartedMessage(currentWorkerId) }
            }
            is WorkflowExecutionState.WorkerActivityChanged -> {
                updateEntry(workflowId) { applyWorkerActivity(state, it) }
            }
            is WorkflowExecutionState.WorkerItemsChanged -> {
                updateEntry(workflowId) { applyWorkerItems(state, it) }
            }
            is WorkflowExecutionState.WorkerCompleted -> {
                val workerId = state.workerId
                val workerName = tab.workflow.workers
                    .firstOrNull { it.id == workerId }
                    ?.effectiveDisplayName ?: workerId
                updateEntry(workflowId) { applyWorkerCompleted(workerId, state, it) }
                setSelectionDirty(workflowId)
                logger.info { workerCompletedMessage(workerId) }
            }
            is WorkflowExecutionState.WorkerPartialSuccess -> {
                val workerId = state.workerId
                val workerName = tab.workflow.workers
                    .firstOrNull { it.id == workerId }
                    ?.effectiveDisplayName ?: workerId
                updateEntry(workflowId) { applyWorkerPartialSuccess(workerId, state, workerName, it) }
                setSelectionDirty(workflowId)
                logger.warn { workerPartialSuccessMessage(workerId, state) }
            }
            is WorkflowExecutionState.WorkerFailed -> {
                val workerId = state.workerId
                val workerName = tab.workflow.workers
                    .firstOrNull { it.id == workerId }
                    ?.effectiveDisplayName ?: workerId
                updateEntry(workflowId) { markWorkerFailed(workerId, state, it) }
                setSelectionDirty(workflowId)
                logger.error { workerFailedMessage(workerId, state) }
            }
            else -> {
                // The remaining states only replace the tab's execution state. Worker states stay
                // as they are.
                updateEntry(workflowId) { withExecutionState(state, it) }
            }
        }
    }
}
