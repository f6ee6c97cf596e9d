package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.domain.models.builder.Workflow

/**
 * Result of materializing a workflow: the resulting [Workflow] together with the worker and
 * control ids that were added, plus any warnings and errors.
 */
data class WorkflowMaterializationResult(
    val workflow: Workflow,
    val addedWorkerIds: List<String> = emptyList(),
    val addedControlIds: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList(),
) {
    /**
     * Only errors decide success; a result with warnings but no errors still counts as successful.
     */
    val isSuccessful: Boolean get() = errors.isEmpty()
}
