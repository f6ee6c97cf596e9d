package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.usecases.builder.controlflow.ConditionEvaluator
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowUseCase
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.revisionKey
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class WorkflowManagerViewModel : ViewModel() {
    private var workflowStore: WorkflowRepository? = null
    private val workflowUseCase: WorkflowRunner = WorkflowRunner()
    private val controlFlowUseCase: ControlFlowUseCase = ControlFlowUseCase()
    private val artifactStore: ProjectDbPanel? = null

    private val _uiState = MutableStateFlow(ScreenState())

    private val stateMutex = Mutex()
    private var activeJob: Job? = null

    /**
     * Validates the Route being edited in the selected tab and saves it to the stored workflow.
     */
    fun closeEditor() {
        val selectedId = _uiState.value.selectedWorkflowId ?: return
        val nextTab = _uiState.value.workflowTabs[selectedId] ?: return
        val focusedNode = nextTab.focusedNode ?: return
        val route = focusedNode.route ?: return
        val store = workflowStore ?: return
        if (nextTab.isRunning) return
        ConditionEvaluator().checkRoute(route)?.let { issue ->
            showError(issue.message)
            return
        }
        // This validates against the tab's in-memory workflow so errors appear at once. The same
        // update is applied again inside the store callback to the workflow as currently stored.
        runCatching { controlFlowUseCase.updateRoute(nextTab.workflow, route, true) }
            .onFailure {
                showError(it.message ?: "This Route is invalid.")
                return
            }
        // Captured before launching, so the stored revision is compared with the base the editor
        // was opened on, not with whatever the tab holds when the coroutine resumes.
        val committedBase = focusedNode.workflowBase
        viewModelScope.launch {
            var applied = false
            var actualBase: String? = null
            runCatching {
                // Returning the stored workflow unchanged marks a conflict. The applied flag is
                // how the success branch tells this apart from a real save.
                store.updateWorkflow(selectedId) { current ->
                    val currentBase = current.revisionKey
                    // The stored workflow changed since the editor was opened: leave it untouched
                    if (currentBase != committedBase) {
                        actualBase = currentBase
                        return@updateWorkflow current
                    }
                    applied = true
                    controlFlowUseCase
                        .updateRoute(current, route, true).workflow
                }
            }.onSuccess { updated ->
                val committed = updated ?: return@launch
                // On a conflict the draft route stays in the editor. Only the conflicting revision
                // is recorded, so the user can reload or rebase.
                if (!applied) {
                    updateTab(selectedId) { state ->
                        state.copy(
                            conflictMessage = "This workflow changed while the Route editor was open. Reload or keep your draft and rebase.",
                            focusedNode = state.focusedNode?.copy(conflictBase = actualBase),
                        )
                    }
                    return@launch
                }
                updateTab(selectedId) { state ->
                    state.copy(
                        workflow = committed,
                        savedWorkflow = committed,
                        conflictMessage = null,
                        statusMessage = "Route saved",
                        focusedNode = state.focusedNode?.copy(
                            workflowBase = committed.revisionKey,
                            route = route,
                            isDirty = false,
                            conflictBase = null,
                            isRebasing = false,
                        ),
                    )
                }
            }.onFailure { cause ->
                showError(cause.message ?: "Could not save this Route.")
            }
        }
    }

    fun cancelEditor() {
        updateSelectedState { it.copy(focusedNode = null, statusMessage = null) }
    }

    fun dismissRouteConflict() {
        updateSelectedState {
            it.copy(conflictMessage = null, focusedNode = it.focusedNode?.copy(conflictBase = null))
        }
    }

    fun connectPath(routeId: String, pathId: String, workerId: String) {
        connectFlowControlPath(routeId, pathId, workerId, null)
    }

    /**
     * Connects a Route path (or a Join output when [pathId] is null) to exactly one of a worker or a control.
     */
    fun connectFlowControlPath(routeId: String, pathId: String?, workerId: String?, controlId: String?) {
        val tabId = _uiState.value.selectedWorkflowId ?: return
        val tab = _uiState.value.workflowTabs[tabId] ?: return
        val store = workflowStore ?: return
        // This enforces exactly one target. Passing both or neither of workerId and controlId does
        // nothing.
        if (tab.isRunning || workerId != null && controlId != null || workerId == null && controlId == null) return
        val draftRoute = tab.focusedNode?.takeIf { it.route?.id == routeId }
        // Only path connections are blocked by unsaved edits. A Join output (null pathId) may be
        // connected while the draft is dirty.
        if (pathId != null && draftRoute?.isDirty == true) {
            showError("Save or reload the Route draft before connecting this path.")
            return
        }
        viewModelScope.launch {
            var actualBase: String? = null
            runCatching {
                store.updateWorkflow(tabId) { workflow ->
                    // The stored workflow changed since the editor was opened: leave it untouched
                    if (draftRoute != null && workflow.revisionKey != draftRoute.workflowBase) {
                        actualBase = workflow.revisionKey
                        return@updateWorkflow workflow
                    }
                    val outputRef: ControlOutputRef = if (pathId == null) {
                        // An id that is not a Join leaves the workflow unchanged, and the result
                        // is still reported as a successful connection.
                        val join = workflow.controls.firstOrNull { it.id == routeId } as? WorkflowControl.Join
                            ?: return@updateWorkflow workflow
                        ControlOutputRef.JoinOutput(join.id)
                    } else {
                        ControlOutputRef.RoutePathOutput(routeId, pathId)
                    }
                    val target: WorkflowNodeRef = if (workerId != null) {
                        WorkflowNodeRef.Worker(workerId)
                    } else {
                        // This cannot throw, because the check above guarantees controlId is set
                        // whenever workerId is null.
                        WorkflowNodeRef.Control(requireNotNull(controlId))
                    }
                    // A path output needs a Route with this id. Without one the stored workflow is
                    // returned unchanged.
                    if (outputRef is ControlOutputRef.RoutePathOutput &&
                        workflow.controls.none { control -> control.id == routeId && control is WorkflowControl.Route }
                    ) {
                        return@updateWorkflow workflow
                    }
                    controlFlowUseCase.connect(workflow, outputRef, target).workflow
                }
            }.onSuccess { updated ->
                val saved = updated ?: return@launch
                if (actualBase != null) {
                    updateTab(tabId) { state ->
                        state.copy(
                            conflictMessage = "This workflow changed while the Route editor was open. Reload or keep your draft and rebase.",
                            focusedNode = state.focusedNode?.copy(conflictBase = actualBase),
                        )
                    }
                    return@launch
                }
                val route = saved.controls.firstOrNull { it.id == routeId } as? WorkflowControl.Route
                updateTab(tabId) { state ->
                    val editor = state.focusedNode
                    // The editor is refreshed from the saved route only when it is editing this
                    // route. Any other editor state is kept as it was.
                    val focusedNode = if (route != null && editor != null && editor.route?.id == routeId) {
                        editor.copy(
                            workflowBase = saved.revisionKey,
                            route = route,
                            isDirty = false,
                            conflictBase = null,
                        )
                    } else {
                        editor
                    }
                    state.copy(
                        workflow = saved,
                        savedWorkflow = saved,
                        statusMessage = "Flow-control connection added",
                        focusedNode = focusedNode,
                    )
                }
            }.onFailure { cause ->
                showError(cause.message ?: "Could not connect this flow-control path.")
            }
        }
    }

    fun removeRoutePair(routeId: String, removeWorkers: Boolean) {
        val tabId = _uiState.value.selectedWorkflowId ?: return
        val tab = _uiState.value.workflowTabs[tabId] ?: return
        val before = tab.workflow
        val workerIds = if (removeWorkers) {
            // Worker ids come from analysing the tab's current workflow. They are every Worker
            // target on any output of this route. An unknown route yields an empty set.
            controlFlowUseCase.analyze(before).routes[routeId]?.outputs
                ?.values
                ?.flatten()
                ?.filterIsInstance<WorkflowNodeRef.Worker>()
                ?.map { it.workerId }
                ?.toSet().orEmpty()
        } else {
            emptySet()
        }
        val message = if (removeWorkers) {
            "Route, matching Join, and eligible path-only workers removed"
        } else {
            "Route and matching Join removed; retained workers are now unconditional"
        }
        updateSelected(
            true,
            message = message,
            detail = "Removed Route pair: $routeId",
        ) { workflow ->
                workflow.copy(
                    workers = workflow.workers.filterNot { it.id in workerIds },
                    controls = workflow.controls.filterNot {
                        // This also drops the Join whose routeId points at this route, so the pair
                        // is removed together.
                        it.id == routeId || (it as? WorkflowControl.Join)?.routeId == routeId
                    },
                    edges = workflow.edges.filterNot { edge ->
                        edge.from == routeId || edge.to == routeId ||
                            edge.to in workerIds || edge.from in workerIds
                    },
                )
            }
    }
}
