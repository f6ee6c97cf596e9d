/*
 * Builds one BuilderUiState from the core state, run details and per-workflow log map. Each field
 * is copied as it is, with no filtering or transformation, so this class only merges the three
 * sources.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.logging.WorkflowLogsState

private class RunStateCombineLambda {
    fun combine(core: WorkflowManagerViewModel.CoreState, runs: RunDetails, logs: Map<String, WorkflowLogsState>): BuilderUiState {
        return BuilderUiState(
            project = core.project,
            runHistory = runs.runHistory,
            runsLoading = runs.runsLoading,
            manualRunCounter = runs.manualRunCounter,
            workflowLogs = logs,
            workflowTabs = core.workflowTabs,
            selectedWorkflowId = core.selectedWorkflowId,
            workflowsLoading = core.workflowsLoading,
            unsupportedWorkflows = core.unsupportedWorkflows,
            templates = core.templates,
            workflowTemplates = core.workflowTemplates
        )
    }
}
