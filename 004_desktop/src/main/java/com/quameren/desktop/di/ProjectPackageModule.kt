/*
 * Registers, with Koin, the singletons that read, copy, export and import project packages, plus
 * the dashboard importer that the import path reuses. Each definition is a private factory taking
 * Koin's Scope and ParametersHolder and resolving its constructor arguments by type from that
 * scope. The export and import factories also build small lambdas, for active-run lookup, workflow
 * validation and change notification, that call back into resolved services each time they run.
 * Dependencies resolved with get must be registered somewhere in the Koin graph, while getOrNull
 * lookups may be absent.
 */
package com.quameren.desktop.di

import com.quameren.desktop.agentcontrol.AgentCheckpointService
import com.quameren.desktop.dashboard.DashboardImporter
import com.quameren.desktop.data.marketplace.projects.ProjectPackageReader
import com.quameren.desktop.data.marketplace.projects.ProjectsRepository
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.domain.catalog.WorkflowDependencyInstaller
import com.quameren.desktop.domain.catalog.WorkflowImporter
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.projectpackage.CatalogProjectRepository
import com.quameren.desktop.domain.projectpackage.ImportConfig
import com.quameren.desktop.domain.projectpackage.PackageExporter
import com.quameren.desktop.domain.projectpackage.ProjectPackageCopier
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.PlanIssueCode
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowValidator
import com.quameren.desktop.mcp.McpWorkflowMutationSignal
import java.io.File
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.core.parameter.ParametersHolder
import org.koin.dsl.module

object ProjectPackageModule {
    /**
     * Built once when the object is first accessed. registerDefinitions is a Module extension, so
     * its single calls add to this module.
     */
    val module: Module = module { registerDefinitions() }

    /**
     * Each single binds to the type in angle brackets, so each factory must return that type; for
     * example, createPackageReader returns ProjectPackageCopier.
     */
    private fun Module.registerDefinitions() {
        single<ProjectsRepository>(createdAtStart = false, definition = ::createProjectsRepository)
        single<ProjectPackageReader>(createdAtStart = false, definition = ::createMarketplaceProjects)
        single<CatalogProjectRepository>(createdAtStart = false, definition = ::createProjectPackageExporter)
        single<PackageExporter>(createdAtStart = false, definition = ::createProjectPackageInstaller)
        single<DashboardImporter>(createdAtStart = false, definition = ::createDashboardPresenter)
        single<ProjectPackageCopier>(createdAtStart = false, definition = ::createPackageReader)
        single<ImportConfig>(createdAtStart = false, definition = ::createPackageWriter)
        // No createdAtStart argument is given here, so Koin's default applies to the importer.
        single<ProjectPackageImporter>(definition = ::createProjectPackageImporter)
    }

    /**
     * Every factory has Koin's (Scope, ParametersHolder) shape so it can be passed as a function
     * reference; the parameters are unused here.
     */
    private fun createProjectsRepository(@Suppress("UNUSED_PARAMETER") scope: Scope, @Suppress("UNUSED_PARAMETER") params: ParametersHolder) =
        ProjectsRepository()

    private fun createMarketplaceProjects(@Suppress("UNUSED_PARAMETER") scope: Scope, @Suppress("UNUSED_PARAMETER") params: ParametersHolder) =
        ProjectPackageReader()

    private fun createProjectPackageExporter(scope: Scope, @Suppress("UNUSED_PARAMETER") params: ParametersHolder) =
        CatalogProjectRepository(marketplace = scope.get())

    /**
     * Apart from the run-id lambda, the marketplace client and WorkflowPackageExporter, every
     * argument is resolved by type from the scope. If any type is unregistered, the first
     * resolution fails.
     */
    private fun createProjectPackageInstaller(scope: Scope, @Suppress("UNUSED_PARAMETER") params: ParametersHolder): PackageExporter {
        // Resolved once here, but the lambda below reads currentSnapshots() on every call, so each call
        // sees the current runs. toSet() merges several unfinished runs of one workflow into a
        // single id.
        val runCoordinator = scope.get<WorkflowRunCoordinator>()
        // WorkflowPackageExporter is built here instead of being resolved, so this exporter holds
        // its own instance.
        return PackageExporter(
            projects = scope.get(),
            sessionFactory = scope.get(),
            databaseManager = scope.get(),
            pluginPackageManager = scope.get(),
            pluginManager = scope.get(),
            dbStore = scope.get(),
            planStore = scope.get(),
            workflowPackageExporter = WorkflowPackageExporter(scope.get<WorkerTypeRegistry>()),
            projectsRepository = scope.get(),
            userPreferencesStore = scope.get(),
            analyticsTracker = scope.get(),
            // Workflow ids of the project's runs that have not finished yet.
            activeRunWorkflowIdsForProject = { projectId: String ->
                runCoordinator.currentSnapshots()
                    .filter { !it.status.isFinished && it.request.projectId == projectId }
                    .map { it.request.workflowId }
                    .toSet()
            },
            marketplaceClient = createWorkerAvailability(scope.get()),
        )
    }

    /**
     * This singleton is also handed to ProjectPackageImporter as its dashboardImporter.
     */
    private fun createDashboardPresenter(scope: Scope, @Suppress("UNUSED_PARAMETER") params: ParametersHolder) =
        DashboardImporter(
            dbStore = scope.get(),
            userPreferencesStore = scope.get(),
            analyticsTracker = scope.get(),
        )

    /**
     * The argument's type is inferred from createProjectVersionPort's parameter and resolved from
     * the scope.
     */
    private fun createPackageReader(scope: Scope, @Suppress("UNUSED_PARAMETER") params: ParametersHolder): ProjectPackageCopier =
        createProjectVersionPort(scope.get())

    private fun createPackageWriter(scope: Scope, @Suppress("UNUSED_PARAMETER") params: ParametersHolder): ImportConfig =
        createWorkerFileSource(scope.get())

    /**
     * The validateWorkflows lambda builds a new WorkflowValidator on each call. For example,
     * issues STATIC_PATH_MISSING and one other code yield a list containing only the other issue's
     * message.
     */
    private fun createProjectPackageImporter(scope: Scope, @Suppress("UNUSED_PARAMETER") params: ParametersHolder): ProjectPackageImporter {
        // Validation messages for the workflow, ignoring missing static paths.
        val validateWorkflows = { workflow: Workflow, sourceManifest: File ->
            WorkflowValidator(scope.get<WorkerTypeRegistry>()).validate(workflow, sourceManifest).issues
                .filterNot { it.code == PlanIssueCode.STATIC_PATH_MISSING }
                .map { it.message }
        }
        // The signal is looked up on each call, so a later registration is picked up. When it is
        // absent, nothing is notified. Input ["a", "b"] sends two notifications, and an empty list
        // sends none.
        val notifyWorkflowsChanged = { projectIds: List<String> ->
            val mutationSignal = scope.getOrNull<McpWorkflowMutationSignal>()
            projectIds.forEach { projectId -> mutationSignal?.notifyWorkflowChanged(projectId) }
        }
        // checkpointService may be null because it uses getOrNull; the other arguments must
        // resolve.
        return ProjectPackageImporter(
            projects = scope.get(),
            sessionFactory = scope.get(),
            projectsRepository = scope.get(),
            pluginPackageManager = scope.get(),
            pluginManager = scope.get(),
            dependencyInstaller = scope.get<WorkflowDependencyInstaller>(),
            projectPackageClient = scope.get(),
            workflowImporter = WorkflowImporter(),
            dbStore = scope.get(),
            planStore = scope.get(),
            dashboardImporter = scope.get(),
            binaryDownloader = scope.get(),
            validateWorkflows = validateWorkflows,
            analyticsTracker = scope.get(),
            checkpointService = scope.getOrNull<AgentCheckpointService>(),
            notifyWorkflowsChanged = notifyWorkflowsChanged,
        )
    }
}
