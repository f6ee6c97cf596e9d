package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import com.quameren.desktop.ui.screens.builder.canvas.CanvasViewport
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner,
    private val fileRepository: WorkerTypeRegistry,
    private val pluginManager: WorkerPluginManager,
    private val appSettings: ProjectDbStore?,
    private val dispatcher: CoroutineDispatcher,
    private val itemizationUseCase: ItemizedRetryPlanner,
) : ViewModel() {

    private val uiState = MutableStateFlow(BuilderUiState())

    private var store: WorkflowRepository? = null

    private val runJobs = java.util.concurrent.ConcurrentHashMap<String, Job>()

    private var eventCollectionJob: Job? = null

    private val viewports = java.util.concurrent.ConcurrentHashMap<String, CanvasViewport>()
    private val canvasPositions = java.util.concurrent.ConcurrentHashMap<String, CanvasPosition>()

    /**
     * Local wall-clock time in 24-hour form, e.g. "14:05:09".
     */
    private fun currentTimestamp(): String =
        java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))

    private fun updateEntry(workflowId: String, transform: (WorkflowTabState) -> WorkflowTabState) {
        uiState.update { state ->
            val tab = state.workflowTabs[workflowId] ?: return@update state
            // The update may run this lambda more than once under contention, so transform must
            // have no side effects. A tab closed in the meantime leaves the state as it is.
            val next = state.copy(workflowTabs = state.workflowTabs + (workflowId to transform(tab)))
            next
        }
    }

    /** Transform the entry for the *selected* tab, if one is open. */
    private fun updateSelected(transform: (WorkflowTabState) -> WorkflowTabState) {
        // The selection is read when the call is made. With no tab selected, nothing happens.
        updateEntry(uiState.value.selectedWorkflowId ?: return, transform)
    }

    fun clearError() {
        updateSelected { s -> s.clearExecutionState() }
    }

    private fun loadWorkflowPath(msg: String) {
        updateSelected { s ->
            val tab = s.withStatusMessage(msg)
            tab
        }
    }

    private fun warnWorkflowRunning() {
        loadWorkflowPath("Workflow is running — stop it before adding.")
    }

    /** Applies [transform] to the selected workflow in storage; skipped while it runs if [requireIdle]. */
    private fun mutateWorkflow(
        requireIdle: Boolean,
        statusMessage: String,
        logMessage: String,
        showStatus: Boolean = true,
        transform: Workflow.() -> Workflow,
    ) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val state = uiState.value.workflowTabs[workflowId] ?: return
        val store = store ?: return
        // The running check is made only at call time, and a refusal is silent, unlike addControl.
        if (requireIdle && state.isRunning) return
        // The workflow id is captured before launching, so the result lands on the tab that
        // started the change even if the selection moves meanwhile. A null result from storage is
        // ignored, and failures are shown instead of thrown.
        viewModelScope.launch {
            val updated = try {
                store.updateWorkflow(workflowId, transform)
            } catch (ex: Throwable) {
                showError(ex.message ?: ex.toString())
                return@launch
            } ?: return@launch
            updateEntry(workflowId) { tab ->
                val next = tab.withWorkflow(workflow = updated)
                if (showStatus) next.withStatusMessage(statusMessage) else next
            }
            log.info { logMessage }
        }
    }

    fun addControl(
        workerId: String,
        targetAreaId: String = "my_workers",
    ) {
        // Resolve to the canonical runtime id.
        val canonicalWorkerId = com.quameren.desktop.workerplugins.identity.WorkerIdResolver
            .canonicalRuntimeId(workerId)
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val state = uiState.value.workflowTabs[workflowId] ?: return
        val workflow = state.workflow
        val store = store ?: return
        // Adding to a running workflow is refused with a visible message rather than silently.
        if (state.isRunning) {
            warnWorkflowRunning()
            return
        }
        viewModelScope.launch {
            var newId: String? = null
            val updated = try {
                // When addWorkerInside returns null, the workflow comes back unchanged and newId
                // stays null. The coroutine then stops before the status, analytics and log steps.
                store.updateWorkflow(workflowId) { current ->
                    val (next, id) = addWorkerInside(
                        target = current,
                        workerId = canonicalWorkerId,
                        targetAreaId = targetAreaId
                    ) ?: return@updateWorkflow current
                    newId = id
                    next
                }
            } catch (ex: Throwable) {
                showError(ex.message ?: "Could not add this worker.")
                return@launch
            } ?: return@launch
            // A null newId means nothing was added.
            val addedId = newId ?: return@launch
            updateEntry(workflowId) { it.withStatusMessage("+ $canonicalWorkerId").withWorkflow(workflow = updated) }
            analytics.track(
                AnalyticsEvent.WORKER_ADDED,
                AnalyticsBuckets.workerProperties(updated, addedId) +
                        mapOf(AnalyticsKey.WORKFLOW_ID.withValue(updated.id)),
            )
            log.info { "Added worker: $canonicalWorkerId to ${workflow.name} as $addedId" }
        }
    }

    /**
     * Removes worker node [workerId] from the canvas workflow. Ignored while the workflow is running.
     */
    fun removeWorker(workerId: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val state = uiState.value.workflowTabs[workflowId] ?: return
        val workflow = state.workflow
        val store = store ?: return
        if (state.isRunning) return
        viewModelScope.launch {
            var removed: com.quameren.desktop.domain.models.builder.WorkerInstance? = null
            val updated = try {
                // removed stays null when the id is not present, which ends the coroutine below.
                store.updateWorkflow(workflowId) { current ->
                    // An unknown id leaves the workflow unchanged.
                    val worker = current.workers.firstOrNull { it.id == workerId } ?: return@updateWorkflow current
                    removed = worker
                    current.deleteWorker(workerId)
                }
            } catch (ex: Throwable) {
                showError(ex.message ?: "Could not remove this worker.")
                return@launch
            } ?: return@launch
            val worker = removed ?: return@launch
            // If the stored result still holds the worker, the deletion did not take effect and
            // the tab is not updated.
            if (updated.workers.any { it.id == workerId }) return@launch
            updateEntry(workflowId) { tab ->
                val (controlReadiness, processReadiness) = pairNodeWithWorkflow(tab, updated)
                tab.copy(
                    workflow = updated,
                    executableWorkflow = updated,
                    workerStates = tab.workerStates - workerId,
                    statusMessage = "Worker removed: ${worker.effectiveDisplayName}",
                    controlReadiness = controlReadiness,
                    processReadiness = processReadiness,
                )
            }
            // The pre-removal snapshot is used because the removed worker no longer exists in the
            // updated workflow.
            analytics.track(
                AnalyticsEvent.WORKER_REMOVED,
                AnalyticsBuckets.workerProperties(workflow, workerId) + mapOf(AnalyticsKey.WORKFLOW_ID.withValue(workflow.id)),
            )
            log.info { "Deleted worker: $workerId" }
        }
    }

    fun addConnection(outputWorkerId: String, outPortId: String, inputWorkerId: String, inputPortId: String) =
        mutateWorkflow(
            requireIdle = true,
            statusMessage = "Connection added",
            logMessage = "Added port connection: $outputWorkerId.$outPortId -> $inputWorkerId.$inputPortId"
        ) {
            addWorkflowConnection(
                outputWorkerId = outputWorkerId,
                outPortId = outPortId,
                inputWorkerId = inputWorkerId,
                inputPortId = inputPortId
            )
        }

    fun removeConnection(outWorkerId: String, outputPortId: String, targetWorkerId: String, inputPortId: String) =
        mutateWorkflow(
            true,
            "Connection removed",
            "Removed port connection: $outWorkerId.$outputPortId -> $targetWorkerId.$inputPortId",
        ) {
            removeWorkflowConnection(
                outputWorkerId = outWorkerId,
                outPortId = outputPortId,
                inputWorkerId = targetWorkerId,
                inputPortId = inputPortId
            )
        }

    fun removeInputBinding(inboundWorkerId: String, inputPortId: String) =
        mutateWorkflow(
            true,
            "Input binding removed",
            "Removed input binding: $inboundWorkerId.$inputPortId"
        ) {
            removeInputBinding(
                inboundWorkerId = inboundWorkerId,
                inboundPortId = inputPortId
            )
        }

    /** Removes an item from the current canvas. */
    fun removeCanvasItem(itemId: String) =
        mutateWorkflow(
            true,
            "Canvas item removed",
            "Removed canvas item: $itemId"
        ) { removeCanvasItem(itemId) }

    /** Returns the stored viewport for [workflow], seeding from the saved workflow. */
    fun getViewport(workflow: Workflow): CanvasViewport {
        // putIfAbsent keeps an unsaved in-memory camera position from being overwritten by the
        // older stored one.
        workflow.canvasCameraCenter?.let { saved ->
            canvasPositions.putIfAbsent(workflow.id, saved)
        }
        // The first viewport built for a workflow id is cached, so later changes to the workflow's
        // saved zoom or center do not replace it.
        return viewports.getOrPut(workflow.id) {
            CanvasViewport(
                zoom = workflow.canvasZoom,
                cameraCenter = workflow.canvasCameraCenter,
            )
        }
    }

    fun updateCameraCenter(x: Float, y: Float) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        canvasPositions[workflowId] = CanvasPosition(x, y)
        // Every camera move restarts the save delay, while the in-memory position is updated at
        // once.
        scheduleSave(workflowId)
    }

    /** Debounced, latest-wins save of the camera center. */
    private fun scheduleSave(workflowId: String) {
        // Cancelling the pending save first makes this a latest-wins debounce per workflow. Moves
        // at 0, 200 and 400 ms leave a single save near 1000 ms, which reads whatever position is
        // current then.
        runJobs.remove(workflowId)?.cancel()
        runJobs[workflowId] = viewModelScope.launch {
            delay(600)
            persistCameraCenter(workflowId)
        }
    }

    private suspend fun persistCameraCenter(workflowId: String) {
        val store = store ?: return
        val pos = canvasPositions[workflowId]
        val zoom = viewports[workflowId]?.zoom
        var renamed = false
        // Null means no stored workflow with this id, so there is nothing to persist and the tab
        // is left alone.
        val updated = store.updateWorkflow(workflowId) { wf ->
            // Idempotent: skip the save (returns the unchanged object) if placement matches.
            if (wf.canvasCameraCenter == pos && (zoom == null || wf.canvasZoom == zoom)) {
                wf
            } else {
                renamed = true
                wf.copy(
                    canvasCameraCenter = pos ?: wf.canvasCameraCenter,
                    canvasZoom = zoom ?: wf.canvasZoom
                )
            }
        } ?: return // no workflow — nothing to persist.
        // The tab is refreshed only when the stored copy actually changed.
        if (!renamed) return
        updateEntry(workflowId) { t -> t.withWorkflow(workflow = updated) }
    }

    /** Camera center of the selected workflow (pending in-memory value, else the saved one). */
    private fun currentCameraCenter(): CanvasPosition? {
        val workflowId = uiState.value.selectedWorkflowId ?: return null
        // A pending, not yet saved position takes precedence over the one stored on the workflow.
        return canvasPositions[workflowId] ?: (uiState.value.workflowTabs[workflowId]?.workflow?.canvasCameraCenter)
    }

}
