/*
 * Turns each emitted list of workflow load results into per-workflow UI state. Loaded workflows
 * create or refresh WorkflowState entries in the order given by orderWorkflows, and unsupported
 * results are stored for display. The current selection is kept while it still exists. Run history
 * is requested afterwards only for workflows that have none loaded or in progress.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.preferences.WorkflowLoadResult
import com.quameren.desktop.ui.screens.workflow.state.WorkerState
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class WorkflowsCollector(
    private val screenActions: BuilderScreenActions,
) : FlowCollector<List<WorkflowLoadResult>> {
    override suspend fun emit(value: List<WorkflowLoadResult>) {
        applyWorkflowList(value)
    }

    private suspend fun applyWorkflowList(
        results: List<WorkflowLoadResult>,
    ) {
        // Only Loaded results become workflow states; Unsupported results are kept whole for the
        // unsupported list.
        val loaded = results.filterIsInstance<WorkflowLoadResult.Loaded>().map { it.workflow }
        val unsupported = results.filterIsInstance<WorkflowLoadResult.Unsupported>()

        // With nothing loaded, the workflow states and the selection are cleared, loading ends and
        // the unsupported items are set.
        if (loaded.isEmpty()) {
            screenActions.state.update {
                it.copy(
                    workflowStates = emptyMap(),
                    selectedWorkflowId = null,
                    isLoading = false,
                    unsupportedItems = unsupported,
                )
            }
            screenActions.log("Workflow 1")
            return
        }

        val warnings = screenActions.loadWarnings(loaded)
        // This is read before the update below, so new workflows, which get isRunHistoryLoading =
        // true there, still count as needing history.
        val previousWorkflowStates = screenActions.state.value.workflowStates
        // Workflows whose run history is neither loaded nor being loaded yet
        val workflowIdsNeedingRunHistory = loaded
            .map { it.id }
            .filterNot { workflowId ->
                val existingState = previousWorkflowStates[workflowId]
                // For example, a state with no summaries, a total count of 0 and no load running
                // stays in the list. One with any summary, a nonzero count or a running load is
                // skipped.
                existingState != null && (
                        existingState.runSummaries.isNotEmpty() ||
                                existingState.runHistoryTotalCount != 0 ||
                                existingState.isRunHistoryLoading
                        )
            }
        // The update lambda can be retried when the state changes concurrently. For that reason it
        // rebuilds the map from the state it is given, not from previousWorkflowStates.
        screenActions.state.update { state ->
            val workflowStates = screenActions.orderWorkflows(loaded, state.workflowStates).associate { workflow ->
                val existingState = state.workflowStates[workflow.id]
                if (existingState != null) {
                    // Existing entries keep their run history and worker states. The workflow and
                    // its saved copy are replaced together, and the analysis is recomputed for the
                    // new workflow.
                    val (analysis, executionPlan) = screenActions.analyzeWorkflow(existingState, workflow)
                    workflow.id to existingState.copy(
                        workflow = workflow,
                        savedWorkflow = workflow,
                        statusMessage = warnings.firstOrNull() ?: existingState.statusMessage,
                        analysis = analysis,
                        executionPlan = executionPlan,
                    )
                } else {
                    // New workflows start with every worker IDLE. Only the first warning, if there
                    // is one, becomes the status message.
                    val workerStates = workflow.workers.associate { instance ->
                        instance.id to WorkerState(
                            instance.id,
                            WorkerStatus.IDLE,
                            listOf("Worker initialized"),
                            screenActions.resolveWorkerDefinition(instance, workflow),
                        )
                    }
                    workflow.id to WorkflowState(
                        id = workflow.id,
                        workflow = workflow,
                        savedWorkflow = workflow,
                        workerStates = workerStates,
                        statusMessage = warnings.firstOrNull() ?: "Workflow loaded",
                        isRunHistoryLoading = true,
                    )
                }
            }

            // The map keeps the orderWorkflows order, so a vanished selection falls back to the
            // first ordered workflow. For example, selected b with ordered [a, c] gives a.
            val newSelectedId = state.selectedWorkflowId?.takeIf { workflowStates.containsKey(it) }
                ?: workflowStates.keys.firstOrNull()

            state.copy(
                workflowStates = workflowStates,
                selectedWorkflowId = newSelectedId,
                isLoading = false,
                unsupportedItems = unsupported,
            )
        }
        // This runs after the state update, so the loading flag is already set when each history
        // load starts.
        workflowIdsNeedingRunHistory.forEach { workflowId ->
            screenActions.loadRunHistory(workflowId)
        }
    }
}
