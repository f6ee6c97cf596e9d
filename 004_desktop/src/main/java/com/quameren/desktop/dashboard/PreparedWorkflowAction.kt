package com.quameren.desktop.dashboard

/**
 * Pairs a workflow step with the warnings returned alongside it.
 */
data class PreparedWorkflowAction(
    val step: WorkflowStep,
    val warnings: List<String>,
)
