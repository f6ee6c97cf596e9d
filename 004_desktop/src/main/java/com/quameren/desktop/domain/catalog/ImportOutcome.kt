package com.quameren.desktop.domain.catalog

import com.quameren.desktop.domain.marketplace.WorkflowInstallOutcome
import com.quameren.desktop.domain.marketplace.WorkflowSetupChecklist
import com.quameren.desktop.domain.models.builder.Workflow

/** What adding a catalog workflow package to an open workflow gave: the merged workflow, or why not. */
sealed interface ImportOutcome {
    data class CatalogSelected(
        val workflow: Workflow,
        val addedWorkerIds: List<String>,
        val summary: WorkflowSetupChecklist,
    ) : ImportOutcome

    /** [code] names the stage that failed ("no_workflow", "download", "dependencies", ...). */
    data class ImportFailure(
        val message: String,
        val code: String,
    ) : ImportOutcome
}

/** The same outcome under the name the Library's workflow add reads. */
fun ImportOutcome.toInstallOutcome(): WorkflowInstallOutcome = when (this) {
    is ImportOutcome.CatalogSelected -> WorkflowInstallOutcome.WorkflowInstallAdded(workflow, addedWorkerIds, summary)
    is ImportOutcome.ImportFailure -> WorkflowInstallOutcome.WorkflowInstallFailed(message, code)
}
