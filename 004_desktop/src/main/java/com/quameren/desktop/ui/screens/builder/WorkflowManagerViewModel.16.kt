package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.RouteOutcome
import com.quameren.desktop.analytics.flowControlProperties
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.FlowControlKind
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecision
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import com.quameren.desktop.domain.usecases.builder.revisionKeyOf
import com.quameren.desktop.storage.ArtifactStore
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Holds one tab per open workflow in the UI state. Flow-control actions act only on the selected
 * workflow's tab.
 */
class WorkflowManagerViewModel(
    private val workflowRunner: WorkflowRunner,
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val artifactStore: ArtifactStore?,
    private val retryPlanner: ItemizedRetryPlanner,
    private val runMonitor: WorkflowRunMonitor?,
) : ViewModel() {
    private val _uiState = MutableStateFlow(WorkflowManagerUiState())
    private var workflowRepository: WorkflowRepository? = null
    private var templateRepository: WorkflowTemplateRepository? = null
    private val mutex = Mutex()
    private var runJob: Job? = null
    private var refreshJob: Job? = null

    fun addFlowControl(kind: FlowControlKind) {
        // These actions do nothing when no workflow is selected, its tab is missing, or no
        // repository has been set.
        val workflowId = _uiState.value.selectedWorkflowId ?: return
        val tab = _uiState.value.tabs[workflowId] ?: return
        val repository = workflowRepository ?: return
        // Controls cannot be added while the workflow is running. A warning is shown instead.
        if (tab.isRunning) {
            warnWorkflowRunning()
            return
        }
        // Choosing Join adds no control. It only opens the Join already paired with a Route.
        if (kind == FlowControlKind.JOIN_PATHS) {
            // A Join is shown through the Route it belongs to: the selected Route, the Route of the
            // selected Join, or the only Route of the workflow.
            val selectedControlId = (tab.selection as? BuilderSelection.Control)?.controlId
            val selectedControl = tab.workflow.controls.firstOrNull { it.id == selectedControlId }
            val route = when (selectedControl) {
                is WorkflowControl.Route -> selectedControl
                is WorkflowControl.Join -> tab.workflow.controls
                    .filterIsInstance<WorkflowControl.Route>()
                    .firstOrNull { it.id == selectedControl.routeId }
                else -> null
            } ?: tab.workflow.controls.filterIsInstance<WorkflowControl.Route>().singleOrNull()
            // singleOrNull gives null when the workflow has no Route or several, so the user must
            // pick one.
            if (route == null) {
                showError("Select a Route first so Corvana knows which matching Join to show.")
                return
            }
            openControlConfig(route.matchingJoinId)
            return
        }
        viewModelScope.launch {
            // Id of the Route the editor added, set while the workflow is updated.
            var addedRouteId: String? = null
            runCatching {
                repository.updateWorkflow(workflowId) { workflow ->
                    val existingIds = workflow.controls.mapTo(LinkedHashSet()) { it.id }
                    // The ids are captured before the edit, so the new Route is the one whose id
                    // was not there before.
                    val result = controlFlowEditor.addControl(
                        workflow,
                        kind,
                        RouteDecisionSource.ProjectPath("input/choose-route-source", ArtifactKind.FILE),
                    )
                    // If the edit adds no new Route, first throws inside runCatching and the user
                    // sees it through onFailure.
                    addedRouteId = result.workflow.controls
                        .filterIsInstance<WorkflowControl.Route>()
                        .first { it.id !in existingIds }
                        .id
                    result.workflow
                }
            }.fold(
                onSuccess = { updated ->
                    val workflow = updated ?: return@launch
                    val routeId = addedRouteId ?: return@launch
                    val route = workflow.controls.first { it.id == routeId } as WorkflowControl.Route
                    val selection = BuilderSelection.Control(routeId)
                    updateTab(workflowId) { current ->
                        val routeConfig = current.routeConfig?.takeIf { it.selection == selection }
                            ?: RouteConfigState(selection, revisionKeyOf(workflow), route)
                        // The tab takes the stored workflow as both draft and saved copy. An open
                        // Route config for the same selection is kept, otherwise a fresh one is
                        // built from the new revision.
                        current.copy(
                            workflow = workflow,
                            savedWorkflow = workflow,
                            errorMessage = null,
                            statusMessage = "${route.name} added \u2014 choose what it decides from",
                            selection = selection,
                            routeConfig = routeConfig,
                        )
                    }
                    analytics.track(
                        AnalyticsEvent.FLOW_CONTROL_ADDED,
                        flowControlProperties(
                            workflow,
                            if (kind == FlowControlKind.CONDITION) "condition" else "route",
                            route.decisionSource,
                        ),
                    )
                },
                onFailure = { error ->
                    showError(error.message ?: "Could not add this flow control.")
                },
            )
        }
    }

    fun updateRouteDraft(route: WorkflowControl.Route) {
        val workflowId = _uiState.value.selectedWorkflowId ?: return
        updateTab(workflowId) { tab ->
            val routeConfig = tab.routeConfig ?: return@updateTab tab
            // Draft edits are dropped when no Route config is open.
            tab.copy(routeConfig = routeConfig.copy(route = route))
        }
    }

    fun previewRoute() {
        val workflowId = _uiState.value.selectedWorkflowId ?: return
        val tab = _uiState.value.tabs[workflowId] ?: return
        val route = tab.routeConfig?.route ?: return
        val project = _uiState.value.project ?: return
        // The busy flag is set before the background work starts, so the UI shows the preview as
        // pending at once.
        updateTab(workflowId) { markRoutePreviewing(it) }
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // The preview uses the workflow and Route captured when it was requested, not
                    // any later edits.
                    controlFlowEditor.previewRoute(project, tab.workflow, route)
                }
            }.fold(
                onSuccess = { evaluation ->
                    updateTab(workflowId) { current ->
                        val routeConfig = current.routeConfig ?: return@updateTab current
                        // Ignore a preview for a Route that is no longer being configured.
                        if (routeConfig.route != route) return@updateTab current
                        // The flag is cleared only here or on failure, so a stale result leaves
                        // the current preview state alone.
                        current.copy(
                            statusMessage = null,
                            routeConfig = routeConfig.copy(preview = evaluation, isPreviewing = false),
                        )
                    }
                    analytics.track(
                        AnalyticsEvent.ROUTE_PREVIEWED,
                        flowControlProperties(
                            tab.workflow,
                            if (route.paths.size == 2) "condition" else "route",
                            route.decisionSource,
                            when {
                                // A source error takes precedence over whatever decision came
                                // back.
                                evaluation.sourceError != null -> RouteOutcome.SOURCE_UNAVAILABLE
                                // Any decision other than Selected is reported as an evaluator
                                // failure.
                                evaluation.decision is RouteDecision.Selected -> RouteOutcome.SELECTED
                                else -> RouteOutcome.EVALUATOR_FAILED
                            },
                            true,
                        ),
                    )
                },
                onFailure = { error ->
                    updateTab(workflowId) { current ->
                        current.copy(
                            errorMessage = error.message ?: "Could not preview this Route.",
                            statusMessage = null,
                            routeConfig = current.routeConfig?.copy(isPreviewing = false),
                        )
                    }
                },
            )
        }
    }
}
