package com.quameren.desktop.domain.catalog

import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.data.marketplace.MarketplaceClient
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.domain.marketplace.WorkflowInstallOutcome
import com.quameren.desktop.domain.marketplace.WorkflowPackageImporter
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.WorkflowRepository
import java.io.File

/**
 * Adds one catalog workflow package to a workflow of the open project through the
 * [WorkflowPackageImporter], bound to one workflow store and catalog client per use.
 *
 * @param packageLoader reports problems with the package's required workers once they are installed.
 * @param schemaSource checks the merged workflow against the project folder; any message keeps the
 *   target workflow unchanged.
 */
class ImportUseCase(
    private val client: MarketplaceClient,
    private val installer: WorkflowDependencyInstaller,
    private val store: WorkflowRepository,
    private val packageLoader: suspend (List<WorkflowPackageWorkerDependency>) -> List<String> = { emptyList() },
    private val schemaSource: ((Workflow, File) -> List<String>)? = null,
) {
    suspend fun execute(
        entry: CatalogWorkflowEntry,
        targetWorkflowId: String,
        workDir: File,
        position: CanvasPosition? = null,
    ): ImportOutcome {
        val importer = WorkflowPackageImporter(
            catalogClient = client,
            workflowStore = store,
            dependencyResolver = installer,
            workerCheck = packageLoader,
            workflowValidator = schemaSource,
        )
        return when (val outcome = importer.importWorkflow(entry, targetWorkflowId, workDir, position)) {
            is WorkflowInstallOutcome.WorkflowInstallAdded ->
                ImportOutcome.CatalogSelected(outcome.workflow, outcome.addedWorkerIds, outcome.checklist)
            is WorkflowInstallOutcome.WorkflowInstallFailed ->
                ImportOutcome.ImportFailure(outcome.reason, outcome.failedStage)
        }
    }
}
