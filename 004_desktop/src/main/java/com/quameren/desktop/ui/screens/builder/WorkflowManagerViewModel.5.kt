package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunSnapshot
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.desktop.mcp.IpekMcpRunTaskSummary
import com.quameren.desktop.ui.screens.builder.components.EditorState
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner,
    private val mcpRunTaskService: IpekMcpRunTaskService?,
    private val appSettings: ProjectDbStore?,
    private val workflowStore2: WorkflowRunCoordinator,
    private val canvasState: LogRepository,
) : ViewModel() {
    private val uiState = MutableStateFlow(ScreenState())

    private var historyJob2: Job? = null

    private val runStates = ConcurrentHashMap<String, NodeSelection>()
    private var job4: Job? = null

    private var activeRun: WorkflowTemplateRepository? = null
    private val activeJobs = ConcurrentHashMap<String, Job>()

    private val lock = Any()

    private var job6: Job? = null

    private fun refreshAllWorkflows() {
        uiState.value.workflowStates.keys.forEach { id -> scheduleWorkflow(id) }
    }

    private fun launchMcpTaskPolling() {
        val service = mcpRunTaskService ?: return
        job4 = viewModelScope.launch {
            service.discoverRunTasks().collect { runs -> applyAgentRuns(runs) }
        }
    }

    private fun launchWorkflowCollectors() {
        historyJob2 = viewModelScope.launch {
            workflowStore2.observeRuns().collect { runs -> applyWorkflowRuns(runs) }
        }
        job6 = viewModelScope.launch {
            workflowStore2.runEvents().collect { event ->
                if (event is WorkflowCoordinatorEvent.RunsUpdated) applyWorkflowRuns(event.runs)
            }
        }
    }

    /**
     * Only snapshots for the open project are applied, and nothing is applied while no project is
     * open. Both collectors call this, so updates can arrive from two coroutines.
     */
    private fun applyWorkflowRuns(list: List<CoordinatedRunSnapshot>) {
        val currentProjectId = uiState.value.project?.id ?: return
        val snapshotsForProject = list.filter { it.request.projectId == currentProjectId }
        val latestRuns = snapshotsForProject
            .groupBy { it.request.workflowId }
            .mapValues { (_, runs) ->
                runs.sortedWith(compareBy<CoordinatedRunSnapshot> { if (it.status.isTerminal()) 0 else 1 }
                    .thenByDescending { it.nextPollAt ?: "" })
                    .first()
            }
        latestRuns.keys.forEach { workflowId -> scheduleWorkflow(workflowId) }
        // Compare-and-set retry: the new map is rebuilt from the fresh value each time, so a
        // concurrent update from the other collector is not overwritten.
        do {
            val current = uiState.value
            val updated = current.copy(
                workflowStates = current.workflowStates.mapValues { (wfId, existing) ->
                    val snapshot = latestRuns[wfId] ?: return@mapValues existing
                    // A job launched from this view model owns the state while it is active, so
                    // outside runs do not overwrite it.
                    if (existing.job?.isActive == true) return@mapValues existing

                    val isRunning = !snapshot.status.isTerminal()
                    // Worker states are merged only when a manifest with the same runId is already
                    // held; otherwise workers stay unchanged.
                    val manifest = snapshot.runId?.let { runId -> existing.runManifests.firstOrNull { it.runId == runId } }
                    val executionState = snapshot.toExecutionState()
                    val updatedWorkers = manifest?.let { mergeWorkerStates(existing.workers, it) } ?: existing.workers
                    val workflowError = if (snapshot.status in setOf(
                        CoordinatedRunStatus.FAILED,
                        CoordinatedRunStatus.BLOCKED,
                        CoordinatedRunStatus.TIMED_OUT,
                        CoordinatedRunStatus.HUNG
                    )
                    ) snapshot.message ?: snapshot.reasonCode else existing.workflowError
                    // For example, TIMED_OUT shows as "timed out" after the source label.
                    val statusMessage = "${statusLabelFor(snapshot.request.source)} ${snapshot.status.name.lowercase().replace('_', ' ')}"

                    existing.copy(
                        running = isRunning,
                        workers = updatedWorkers,
                        executionState = executionState,
                        workflowError = workflowError,
                        statusMessage = statusMessage,
                        runId = snapshot.runId ?: existing.runId,
                        pinnedArtifacts = if (isRunning) null else existing.pinnedArtifacts,
                        activeRequestId = if (isRunning) snapshot.request.id else null
                    )
                }
            )
        } while (!uiState.compareAndSet(current, updated))
    }

    private fun applyAgentRuns(list: List<IpekMcpRunTaskSummary>) {
        list.map { it.workflowId }.distinct().forEach { wfId -> scheduleWorkflow(wfId) }
        val latestRuns = list.groupBy { it.workflowId }
            .mapValues { (_, runs) ->
                // Active runs sort first
                runs.sortedWith(compareByDescending<IpekMcpRunTaskSummary> { hasWorkflow(it.status) }
                    .thenByDescending { it.runId })
                    .first()
            }
        do {
            val current = uiState.value
            val updated = current.copy(
                workflowStates = current.workflowStates.mapValues { (wfId, existing) ->
                    val run = latestRuns[wfId] ?: return@mapValues existing
                    if (existing.job?.isActive == true) return@mapValues existing

                    val isRunning = hasWorkflow(run.status)
                    val manifest = run.runId?.let { runId -> existing.runManifests.firstOrNull { it.runId == runId } }
                    val updatedWorkers = manifest?.let { mergeWorkerStates(existing.workers, it) } ?: existing.workers
                    val executionState = run.toExecutionState()
                    // Status is matched as an exact upper-case string.
                    val workflowError = if (run.status == "FAILED") run.error else existing.workflowError
                    val statusMessage = "Agent ${run.status.lowercase().replace('_', ' ')}: ${run.message}"

                    existing.copy(
                        running = isRunning,
                        workers = updatedWorkers,
                        executionState = executionState,
                        workflowError = workflowError,
                        statusMessage = statusMessage,
                        runId = run.runId ?: existing.runId,
                        pinnedArtifacts = if (isRunning) null else existing.pinnedArtifacts
                    )
                }
            )
        } while (!uiState.compareAndSet(current, updated))
    }

    private fun mergeWorkerStates(
        workers: Map<String, EditorState>,
        manifest: WorkflowRunManifest
    ): Map<String, EditorState> {
        // If a workerId repeats, the last entry wins.
        val workerStateMap = manifest.workerStates.associateBy { it.workerId }
        // Workers missing from the manifest keep their state. Manifest entries for unknown workers
        // are ignored.
        return workers.mapValues { (id, worker) ->
            val state = workerStateMap[id] ?: return@mapValues worker
            worker.copy(
                status = state.status.toWorkerStatus(),
                error = state.error,
                activity = state.activity
            )
        }
    }

    private fun WorkerRunStatus.toWorkerStatus(): WorkerStatus = when (this) {
        // Statuses where the worker did no work in this run all display as idle.
        WorkerRunStatus.PENDING, WorkerRunStatus.SKIPPED, WorkerRunStatus.REUSED, WorkerRunStatus.NOT_SELECTED -> WorkerStatus.IDLE
        WorkerRunStatus.RUNNING -> WorkerStatus.RUNNING
        WorkerRunStatus.SUCCEEDED -> WorkerStatus.COMPLETED
        WorkerRunStatus.PARTIAL_SUCCESS -> WorkerStatus.PARTIAL_SUCCESS
        // BLOCKED is shown as FAILED.
        WorkerRunStatus.FAILED, WorkerRunStatus.BLOCKED -> WorkerStatus.FAILED
        WorkerRunStatus.CANCELLED -> WorkerStatus.CANCELLED
    }

    private fun IpekMcpRunTaskSummary.toExecutionState(): WorkflowExecutionState = when (status) {
        "SUCCEEDED" -> WorkflowExecutionState.Completed("success")
        "FAILED" -> WorkflowExecutionState.Failed(error ?: message)
        "CANCELLED" -> WorkflowExecutionState.NotStarted
        else -> {
            // A local copy lets the null check smart-cast the property.
            val runId = runId
            if (runId != null) WorkflowExecutionState.RunStarted(runId, runPath ?: "") else WorkflowExecutionState.NotStarted
        }
    }
}
