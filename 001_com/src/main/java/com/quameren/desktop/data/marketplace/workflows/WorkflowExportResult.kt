/*
 * Bundles a workflow export's portable workflow and sample file plan with its warnings, errors and
 * file choices.
 */
package com.quameren.desktop.data.marketplace.workflows

data class WorkflowExportResult(
    val portable: PortableWorkflow,
    val samplePlan: List<ExportFileEntry>,
    val warnings: List<String>,
    val errors: List<String>,
    val filesToChoose: List<String>,
    val keptCredentialLookingValues: List<String>,
) {
    /**
     * True only when errors is empty; warnings do not affect it.
     */
    val hasNoErrors: Boolean get() = errors.isEmpty()
}
