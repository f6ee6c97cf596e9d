/*
 * Result of installing a workflow: either the added workflow with its added worker ids and setup
 * checklist, or a failure reason and stage.
 */
package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.domain.models.builder.Workflow

sealed interface WorkflowInstallOutcome {
    data class WorkflowInstallAdded(
        val workflow: Workflow,
        val addedWorkerIds: List<String>,
        val checklist: WorkflowSetupChecklist,
    ) : WorkflowInstallOutcome

    data class WorkflowInstallFailed(
        val reason: String,
        val failedStage: String,
    ) : WorkflowInstallOutcome
}
