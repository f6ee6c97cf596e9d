/*
 * Imports one catalog workflow entry into the active project and builds a new ImportUseCase on
 * each call from the constructor's collaborators and from Koin scope lookups. A workflow
 * repository and an open project folder must both exist before anything runs; otherwise it returns
 * a failure. The use case then runs against the project folder, and the outcome is returned
 * unchanged.
 */
package com.quameren.desktop.di

import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.data.marketplace.MarketplaceClient
import com.quameren.desktop.domain.catalog.ImportOutcome
import com.quameren.desktop.domain.catalog.ImportUseCase
import com.quameren.desktop.domain.catalog.WorkflowDependencyInstaller
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowValidator
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.mcp.McpWorkflowMutationSignal
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import org.koin.core.scope.Scope
import java.io.File

private class ImportWorkflowAction(
    private val repositoryRegistry: RepositoryRegistry,
    private val projectRepository: ProjectRepository,
    private val scope: Scope,
    private val pluginManager: WorkerPluginManager,
    private val workerTypeRegistry: WorkerTypeRegistry,
) {
    suspend fun importWorkflow(
        entry: CatalogWorkflowEntry,
        entryName: String,
    ): ImportOutcome {
        val workflowRepository = repositoryRegistry.workflowRepository
        val activeProject = SessionHolder.resolveProject(projectRepository)
        // A project that has no folder path gives null here and is treated the same as having no
        // project.
        val rootDir = activeProject?.folderPath?.let(::File)
        // Both missing cases return one failure with the code no_workflow, so a caller cannot tell
        // which one happened.
        if (workflowRepository == null || rootDir == null) {
            return ImportOutcome.ImportFailure(
                message = "Open a project in Lumora first.",
                code = "no_workflow",
            )
        }
        val catalogClient = scope.get<MarketplaceClient>()
        val installer = scope.get<WorkflowDependencyInstaller>()
        // The schema check builds a new WorkflowValidator for each call and reduces its issues to
        // their message strings, so an empty list means validation found no issues.
        val useCase = ImportUseCase(
            client = catalogClient,
            store = workflowRepository,
            installer = installer,
            packageLoader = DependencyLoadErrorCollector(pluginManager),
            schemaSource = { candidate, candidateRoot ->
                WorkflowValidator(workerTypeRegistry)
                    .validate(candidate, candidateRoot)
                    .issues
                    .map { it.message }
            },
        )
        // The entry name becomes the target workflow id, and the later change notification gets
        // the same name.
        val outcome = useCase.execute(entry = entry, targetWorkflowId = entryName, workDir = rootDir)
        // Let MCP clients know the workflow set changed after a successful import.
        if (outcome is ImportOutcome.CatalogSelected) {
            scope.get<McpWorkflowMutationSignal>().notifyWorkflowChanged(entryName)
        }
        return outcome
    }
}
