package com.quameren.desktop.domain.repository

import com.quameren.desktop.domain.models.builder.Workflow

/**
 * One stored workflow row: loaded, or kept as unreadable with its raw control rows.
 */
sealed interface WorkflowLoadResult {
    val workflowId: String

    data class LoadedWorkflow(val workflow: Workflow) : WorkflowLoadResult {
        override val workflowId: String get() = workflow.id
    }

    data class UnreadableWorkflow(
        override val workflowId: String,
        val message: String,
        val controls: List<StoredControl>,
    ) : WorkflowLoadResult
}
