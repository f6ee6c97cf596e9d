package com.quameren.desktop.ui.screens.builder.components

/** The tabs of the workflow panel, in the order its tab row shows them. */
enum class WorkflowTab {
    WORKFLOW,
    CANVAS,
    EXECUTION_LOGS,
}

/** The name the panel's tab-change helper gives [WorkflowTab]. */
typealias DashboardCallbacks = WorkflowTab

/** The run state a workflow panel tab shows beside its label. */
enum class IndicatorStatus {
    RUNNING,
    SUCCEEDED,
    PARTIAL_SUCCESS,
    FAILED,
    CANCELLED,
}

/** The panel's name for the per-worker run state held in the workflow tab. */
typealias WorkerExecutionState = WorkerUiState
