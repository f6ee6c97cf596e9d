/*
 * Models a workflow load as either a loaded workflow or an unsupported one that carries a reason
 * and its raw control rows.
 */
package com.quameren.desktop.domain.preferences

import com.quameren.desktop.domain.models.builder.Workflow

sealed interface WorkflowLoadResult {
    data class Loaded(val workflow: Workflow) : WorkflowLoadResult {
        val workflowId: String = workflow.id
    }

    data class Unsupported(
        val workflowId: String,
        val safeReason: String,
        val rawControlRows: List<RawWorkflowControlRow>,
    ) : WorkflowLoadResult
}
