/*
 * Wires the desktop app's agent-control (MCP) layer into Koin, together with the plan and project
 * stores, worker test tooling and marketplace import that those services call. Lower-level stores
 * and repositories feed the Ipek service singletons; AgentControlRegistry and
 * IpekMcpProtocolHandler each receive those services, and IpekMcpController sits on top of the
 * protocol handler. Many services get lambdas instead of a fixed project, and these ask
 * SessionHolder for the active project on each call, so they follow project switches without being
 * rebuilt. getModule exposes the module, while two private helpers build the optional package
 * debug service and hash worker package files.
 */
package com.quameren.desktop.di

import com.quameren.desktop.agentcontrol.AgentCheckpointService
import com.quameren.desktop.agentcontrol.AgentControlRegistry
import com.quameren.desktop.agentcontrol.AgentFeedbackTool
import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.runtime.AutomationRuntime
import com.quameren.desktop.automation2.PlanImporter
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.data.marketplace.projects.ProjectPackageReader
import com.quameren.desktop.data.services.WorkerSdkDocs
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.catalog.PluginCatalogRepository
import com.quameren.desktop.domain.marketplace.WorkflowInstallOutcome
import com.quameren.desktop.domain.marketplace.WorkflowPackageImporter
import com.quameren.desktop.domain.projectpackage.PackageExporter
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.WorkflowValidator
import com.quameren.desktop.domain.usecases.workertest.FixtureStore
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRunner
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRetentionPolicy
import com.quameren.desktop.domain.workerplugin.workerSourceRevision
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.mcp.IpekMcpAuditLog
import com.quameren.desktop.mcp.IpekMcpAutomationService
import com.quameren.desktop.mcp.IpekMcpConnectionTracker
import com.quameren.desktop.mcp.IpekMcpContextService
import com.quameren.desktop.mcp.IpekMcpController
import com.quameren.desktop.mcp.IpekMcpDashboardService
import com.quameren.desktop.mcp.IpekMcpMarketplaceService
import com.quameren.desktop.mcp.IpekMcpPermission
import com.quameren.desktop.mcp.IpekMcpPlanService
import com.quameren.desktop.mcp.IpekMcpProjectDatastoreService
import com.quameren.desktop.mcp.IpekMcpProjectPackageDebugService
import com.quameren.desktop.mcp.IpekMcpProjectService
import com.quameren.desktop.mcp.IpekMcpProtocolHandler
import com.quameren.desktop.mcp.IpekMcpRunDebugService
import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.desktop.mcp.IpekMcpSettingsStore
import com.quameren.desktop.mcp.IpekMcpWorkerInspector
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.desktop.mcp.IpekMcpWorkerTestSupport
import com.quameren.desktop.mcp.IpekMcpWorkflowAuthoringService
import com.quameren.desktop.mcp.McpWorkflowMutationSignal
import com.quameren.desktop.plan.PlanRepository
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.plan.ProjectOverviewStore
import com.quameren.desktop.plan.ProjectSummaryLoader
import com.quameren.desktop.redaction.BuilderAiContextProvider
import com.quameren.desktop.redaction.ContextProvider
import com.quameren.desktop.redaction.DesignerFlowController
import com.quameren.desktop.redaction.ProjectPlanRepository
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.redaction.ProjectPlanRepositoryImpl
import com.quameren.desktop.redaction.ReadOnlyToolRunner
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Every definition here is a lazy singleton: createdAtStart = false means Koin builds it on first
 * resolution and then hands the same instance to every dependent. Because resolution is lazy, the
 * order of definitions in this block does not matter, and a service may depend on one declared
 * further down. Each get() resolves by the parameter's type from all loaded modules, and a type
 * with no definition fails when the singleton is first resolved.
 */
private val koinModule = module {
    single(createdAtStart = false) {
        WorkerSdkDocs()
    }

    // Registered under the ProjectPlanRepository interface only, with no bind, so consumers must
    // ask for the interface type to receive this implementation.
    single<ProjectPlanRepository>(createdAtStart = false) {
        ProjectPlanRepositoryImpl(
            projectRepository = get(),
            projectDatabaseManager = get()
        )
    }

    single(createdAtStart = false) {
        ProjectOverviewStore(
            projectStore = get(),
            databaseManager = get(),
            workerPluginPackageManager = get()
        )
    }

    single(createdAtStart = false) {
        ProjectSummaryLoader(
            projectRepository = get(),
            databaseManager = get()
        )
    }

    single(createdAtStart = false) {
        ProjectPlanStore(
            repository = get(),
            analytics = get(),
            projectProvider = get()
        )
    }

    single(createdAtStart = false) {
        PlanImporter(
            projectRepository = get(),
            agentService = get(),
            sessionRunner = get(),
            toolClient = get()
        )
    }

    // The extra bind registers this provider as a ContextProvider as well, which is what makes it
    // visible to the getAll() call in ReadOnlyToolRunner's definition.
    single(createdAtStart = false) {
        BuilderAiContextProvider(
            screenState = get(),
            workerTypeRegistry = get(),
            designerViewModel = get()
        )
    }.bind(ContextProvider::class)

    // The catalog repository is resolved once, but the lambda calls loadSnapshot on each
    // invocation, so the controller never holds a fixed copy of the catalog.
    single(createdAtStart = false) {
        val catalogRepository = get<PluginCatalogRepository>()
        DesignerFlowController(
            catalog = { catalogRepository.loadSnapshot() }
        )
    }.bind(ContextProvider::class)

    // getAll() returns every definition registered or bound as the element type of
    // contextProviders; where that type is ContextProvider, the list holds the two providers bound
    // above, and resolving the runner builds both of them.
    single(createdAtStart = false) {
        ReadOnlyToolRunner(
            contextProviders = getAll()
        )
    }

    single(createdAtStart = false) {
        ProjectSessionFactory(
            projectRepository = get(),
            repositoryRegistry = get(),
            projectDatabaseManager = get()
        )
    }

    // The audit log, settings store and connection tracker all wrap the one SettingsRepository
    // singleton, so they read and write the same settings.
    single(createdAtStart = false) { IpekMcpAuditLog(settingsRepository = get()) }
    single(createdAtStart = false) { IpekMcpSettingsStore(settingsRepository = get()) }
    single(createdAtStart = false) {
        IpekMcpConnectionTracker(
            settingsRepository = get()
        )
    }
    single(createdAtStart = false) {
        AgentFeedbackTool(
            analytics = get()
        )
    }
    single(createdAtStart = false) {
        IpekMcpContextService(
            toolRunner = get(),
            planStore = get(),
            projectOverviewStore = get(),
            auditLog = get(),
            workerPluginPackageManager = get(),
            designer = get(),
            sdkDocs = get()
        )
    }
    // One shared instance: each mutationSignal = get() below that resolves to
    // McpWorkflowMutationSignal receives this same object, so the services involved share one
    // signal.
    single(createdAtStart = false) {
        McpWorkflowMutationSignal()
    }
    single(createdAtStart = false) {
        AgentCheckpointService(
            projectRepository = get(),
            repositoryRegistry = get(),
            projectPlanStore = get(),
            workerTypeRegistry = get(),
            workerPluginSourceManager = get(),
            settingsRepository = get(),
            mutationSignal = get()
        )
    }
    // The locals below are resolved once when this singleton is built, so constructing the
    // authoring service also constructs the run coordinator, run debug service, database manager
    // and scheduler, along with everything those depend on.
    single(createdAtStart = false) {
        val projectRepository = get<ProjectRepository>()
        val runCoordinator = get<WorkflowRunCoordinator>()
        val runDebugService = get<IpekMcpRunDebugService>()
        val projectDatabaseManager = get<ProjectDatabaseManager>()
        // ActiveAutomationCheck is constructed once here, and its isAutomationActive reference
        // stays bound to that instance. In onAutomationUnpublished the second argument is ignored,
        // the deletion is recorded with ActorType.EXTERNAL_MCP and a null last argument, and use
        // closes the database lease after deleteAutomation returns or throws.
        val automationScheduler = get<AutomationScheduler>()
        // The lambdas below call SessionHolder.resolveProject on each invocation rather than once
        // here, so they follow whichever project is active at call time. When no project resolves,
        // the folder lambda yields null, the access check passes a null project id through and the
        // automation check and removal find nothing to do.
        IpekMcpWorkflowAuthoringService(
            repository = get(),
            workerTypeRegistry = get(),
            workerPluginManager = get(),
            auditLog = get(),
            analyticsTracker = get(),
            currentProjectFolder = { SessionHolder.resolveProject(projectRepository)?.folderPath?.let(::File) },
            isWorkflowAccessAllowed = { workflowId ->
                val project = SessionHolder.resolveProject(projectRepository)
                runCoordinator.hasActiveRun(workflowId, project?.id)
            },
            mutationSignal = get(),
            lastSuccessfulRunSummaryProvider = runDebugService::lastSuccessfulRunSummary,
            hasActiveAutomationReference = ActiveAutomationCheck(projectRepository, projectDatabaseManager)::isAutomationActive,
            onAutomationUnpublished = { workflowId, _ ->
                val project = SessionHolder.resolveProject(projectRepository)
                project?.let { projectDatabaseManager.acquire(it) }?.use { lease ->
                    automationScheduler.deleteAutomation(lease, workflowId, ActorType.EXTERNAL_MCP, null)
                }
            }
        )
    }
    // The datastore service is resolved when the project service is built; the summary lambda just
    // forwards the active project id it receives to datastoreSummary, so project selection stays
    // with IpekMcpProjectService.
    single(createdAtStart = false) {
        val datastoreService = get<IpekMcpProjectDatastoreService>()
        IpekMcpProjectService(
            projectRepository = get(),
            auditLog = get(),
            datastoreSummaryProvider = { activeProjectId -> datastoreService.datastoreSummary(activeProjectId) },
            workspaceGate = get(),
            settingsRepository = get()
        )
    }
    single(createdAtStart = false) {
        IpekMcpProjectDatastoreService(
            projectRepository = get(),
            projectDbStore = get(),
            auditLog = get()
        )
    }
    single(createdAtStart = false) {
        IpekMcpWorkerInspector(
            workerTypeRegistry = get(),
            packageManager = get(),
            sourceManager = get()
        )
    }
    // Registered as a singleton, so fixtures saved through one consumer are seen by every other
    // consumer that resolves FixtureStore.
    single(createdAtStart = false) { FixtureStore() }
    single(createdAtStart = false) {
        // A fresh WorkerTestRetentionPolicy with default arguments is built here rather than
        // resolved from Koin, so changing retention behaviour means editing this constructor call.
        val manager = get<WorkerPluginManager>()
        // The runner loads each tested worker's version through the shared manager.
        // ProjectRepository for the folder lambda is looked up through the scope on every call.
        WorkerTestRunner(
            retentionPolicy = WorkerTestRetentionPolicy(),
            workerPluginManager = manager,
            workspaceRepository = get(),
            settings = get(),
            resolveProjectFolder = {
                SessionHolder.resolveProject(get<ProjectRepository>())?.folderPath?.let { File(it) }
            },
        )
    }
    // One WorkerTestRunner instance is resolved here and passed to both IpekMcpWorkerTestSupport
    // and WorkerTestSelector, so both see the same runner.
    single(createdAtStart = false) {
        val runCoordinator = get<WorkflowRunCoordinator>()
        val repositoryRegistry = get<RepositoryRegistry>()
        val pluginManager = get<WorkerPluginManager>()
        val packageManager = get<WorkerPluginPackageManager>()
        val workerTestRunner = get<WorkerTestRunner>()
        // builderReadiness ignores its argument and is true only while the coordinator reports no
        // active runs. The source revision provider yields null when the worker has no directory
        // under AppPaths.workerSourcesDir(). The package hash provider yields null when the
        // package file is missing or, through computeFileSha256, when it cannot be read.
        IpekMcpWorkerSourceService(
            sourceManager = get(),
            packageManager = packageManager,
            workerPluginManager = pluginManager,
            auditLog = get(),
            analyticsTracker = get(),
            workerInspector = get(),
            builderReadiness = { _ -> !runCoordinator.hasActiveRuns() },
            workerTestSupport = IpekMcpWorkerTestSupport(
                workerTestRunner = workerTestRunner,
                fixtureStore = get(),
                schemaHashProvider = { workerId, nodeId, historicalSchemaHash ->
                    IpekMcpWorkerSourceService.computeSchemaHashForPackage(
                        pluginManager,
                        workerId,
                        nodeId,
                        historicalSchemaHash
                    )
                },
                sourceRevisionProvider = { workerId ->
                    File(AppPaths.workerSourcesDir(), workerId).takeIf { it.isDirectory }?.let { workerSourceRevision(it) }
                },
                packageHashProvider = { workerId ->
                    packageManager.packageFileFor(workerId).takeIf { it.isFile }?.let { computeFileSha256(it) }
                },
                analyticsTracker = get()
            ),
            workerTestSelector = WorkerTestSelector(workerTestRunner),
            firstWorkflowsLoader = FirstWorkflowsLoader(repositoryRegistry)
        )
    }
    single(createdAtStart = false) {
        // The executeWorkflow lambda adapts argument order: it receives logger before onUpdate but
        // passes onUpdate before logger to runWorkflow. A null workflowRunId is turned into an
        // empty string by orEmpty. ItemizationWorkflowStarter wraps the same runner instance.
        val workflowRunner = get<WorkflowRunner>()
        IpekMcpRunTaskService(
            workerTypeRegistry = get(),
            executorRegistry = get(),
            workerPluginManager = get(),
            liveLogsRepository = get(),
            executeWorkflow = { workflow, file, logger, onUpdate, workflowRunId, ownerId, openReviewer ->
                workflowRunner.runWorkflow(workflow, file, onUpdate, logger, workflowRunId.orEmpty(), ownerId, openReviewer)
            },
            executeItemRetry = ItemizationWorkflowStarter(workflowRunner),
            workflowRunCoordinator = get()
        )
    }
    single(createdAtStart = false) {
        val settingsStore = get<IpekMcpSettingsStore>()
        val runCoordinator = get<WorkflowRunCoordinator>()
        // This local projectRepository is used only by the access lambda; the constructor's
        // projectRepository = get() is a separate resolution. isRunControlEnabled is a bound
        // reference, so the settings store is consulted on every check. Artifact downloads depend
        // on the ARTIFACT_DOWNLOAD permission being enabled in that store at call time.
        val projectRepository = get<ProjectRepository>()
        IpekMcpRunDebugService(
            repository = get(),
            projectRepository = get(),
            workerTypeRegistry = get(),
            logStore = get(),
            auditLog = get(),
            runTaskService = get(),
            isRunControlEnabled = settingsStore::isRunControlEnabled,
            isArtifactDownloadAllowed = {
                settingsStore.isPermissionEnabled(IpekMcpPermission.ARTIFACT_DOWNLOAD)
            },
            isRunAccessAllowed = { workflowId ->
                val project = SessionHolder.resolveProject(projectRepository)
                runCoordinator.hasActiveRun(workflowId, project?.id)
            },
            mutationSignal = get()
        )
    }
    single(createdAtStart = false) {
        val repositoryRegistry = get<RepositoryRegistry>()
        val projectRepository = get<ProjectRepository>()
        val pluginManager = get<WorkerPluginManager>()
        val workerTypeRegistry = get<WorkerTypeRegistry>()
        val runCoordinator = get<WorkflowRunCoordinator>()
        // importWorkflow resolves the catalog cache and the dependency installer with get() at call
        // time, into the open project's workflow repository and folder.
        // resolveProjectScope looks up ProjectDatabaseManager per call as well, instead of
        // capturing it here.
        IpekMcpMarketplaceService(
            catalogRepository = get(),
            packageManager = get(),
            catalogUseCase = get(),
            importWorkflow = { workflow, recipeId ->
                val project = SessionHolder.resolveProject(projectRepository)
                val workflows = repositoryRegistry.workflowRepository
                if (project == null || workflows == null) {
                    // Returned both when no project is active and when the registry has no
                    // workflow repository, so callers get one failure outcome for either case.
                    WorkflowInstallOutcome.WorkflowInstallFailed("Open a project first.", "project")
                } else {
                    // A new importer is built for each import call. Its validator lambda
                    // constructs a new WorkflowValidator for each candidate and flattens the
                    // issues to their message strings. The workflow is installed under the active
                    // project's folder.
                    WorkflowPackageImporter(
                        get(), workflows, get(),
                        workerCheck = DependencyLoadErrorCollector(pluginManager),
                        workflowValidator = { candidate, root ->
                            WorkflowValidator(workerTypeRegistry).validate(candidate, root).issues.map { it.message }
                        },
                    ).importWorkflow(workflow, recipeId, File(project.folderPath))
                }
            },
            analyticsTracker = get(),
            auditLog = get(),
            isMarketplaceAccessAllowed = { workflowId ->
                val project = SessionHolder.resolveProject(projectRepository)
                runCoordinator.hasActiveRun(workflowId, project?.id)
            },
            getProjectWorkflows = FirstWorkflowsLoader(repositoryRegistry),
            resolveProjectScope = { project ->
                get<ProjectDatabaseManager>().acquire(project)
            }
        )
    }
    // The runtime is passed as a bound wake reference, so each call wakes the current runtime.
    single(createdAtStart = false) {
        val automationRuntime = get<AutomationRuntime>()
        IpekMcpAutomationService(
            scheduleService = get(),
            deviceRepository = get(),
            wakeRuntime = automationRuntime::wake
        )
    }
    single(createdAtStart = false) {
        IpekMcpDashboardService(
            projectRepository = get(),
            settingsRepository = get(),
            datastore = get(),
            analytics = get(),
            automations = get()
        )
    }
    single(createdAtStart = false) {
        // Whisper models and binaries live under fixed subfolders of the app data directory.
        // whisperCliPath is null when AppPaths.resourcesDir() returns null.
        val modelsDir = File(AppPaths.appDataDir(), "models/whisper")
        PlanRepository(
            cachedModelsDir = modelsDir,
            whisperBinDir = File(AppPaths.appDataDir(), "bin/whisper"),
            whisperCliPath = AppPaths.resourcesDir()?.let { File(it, "whisper") },
        )
    }
    single(createdAtStart = false) {
        val projectRepository = get<ProjectRepository>()
        // projectRootProvider yields null when no project resolves, so the plan service must
        // handle a missing root on each call.
        IpekMcpPlanService(
            projectRootProvider = { SessionHolder.resolveProject(projectRepository)?.folderPath?.let(::File) },
            analytics = get()
        )
    }
    single(createdAtStart = false) {
        // As a singleton, this one PlanViewModel and its state are shared by every consumer that
        // resolves it.
        PlanViewModel(
            projectRepository = get(),
            planRepository = get(),
            planService = get(),
            projectPlanStore = get(),
            projectOverviewStore = get(),
            projectSummaryLoader = get(),
            settingsRepository = get(),
            analyticsTracker = get()
        )
    }
    // projectPackageDebug may be null, and registry code has to handle that case. Both this
    // registry and the protocol handler take their permissions provider from the same settings store
    // singleton.
    single(createdAtStart = false) {
        val settingsStore = get<IpekMcpSettingsStore>()
        // createProjectPackageDebugService(this) runs only once, when the registry is built, so a
        // null result stays in effect for this registry's lifetime even if the missing
        // dependencies are registered later.
        AgentControlRegistry(
            contextService = get(),
            projectService = get(),
            projectDatastoreService = get(),
            workflowAuthoringService = get(),
            workerSourceService = get(),
            runDebugService = get(),
            marketplaceService = get(),
            automationService = get(),
            dashboardService = get(),
            checkpointHandler = get(),
            planService = get(),
            projectPackageDebugService = createProjectPackageDebugService(this),
            builtInToolSet = get(),
            projectSessions = get(),
            permissionsProvider = settingsStore::permissions
        )
    }
    single(createdAtStart = false) {
        val settingsStore = get<IpekMcpSettingsStore>()
        // registry = get() makes the protocol handler depend on AgentControlRegistry, so resolving
        // the handler builds the registry and every service listed in it.
        IpekMcpProtocolHandler(
            contextService = get(),
            projectService = get(),
            projectDatastoreService = get(),
            workflowAuthoringService = get(),
            workerSourceService = get(),
            runDebugService = get(),
            marketplaceService = get(),
            feedbackService = get(),
            permissionsProvider = settingsStore::permissions,
            analyticsService = get(),
            projectRepository = get(),
            projectSessionManager = get(),
            connectionTracker = get(),
            registry = get()
        )
    }
    single(createdAtStart = false) {
        // The controller is the top of this graph: resolving it resolves the protocol handler and,
        // through it, the services wired above.
        IpekMcpController(
            settingsStore = get(),
            protocolHandler = get(),
            connectionTracker = get()
        )
    }
}

/**
 * Exposes the private module value; every call returns the same Module object.
 */
fun getModule() = koinModule

// Null when the debug service is disabled or one of its required dependencies is not registered.
private fun createProjectPackageDebugService(scope: Scope): IpekMcpProjectPackageDebugService? {
    // The flag is checked before anything is resolved, so when it is false none of the
    // dependencies below are looked up.
    if (!IpekMcpProjectPackageDebugService.enabled) return null
    // ProjectRepository is required, and scope.get fails if it is absent. Each ?: return null
    // exits the whole function before the constructor runs when that package type is not
    // registered. sessionFactory and settingsRepository may be passed as null.
    return IpekMcpProjectPackageDebugService(
        repository = scope.get<ProjectRepository>(),
        packageExporter = scope.getOrNull<PackageExporter>() ?: return null,
        packageImporter = scope.getOrNull<ProjectPackageImporter>() ?: return null,
        packageReader = scope.getOrNull<ProjectPackageReader>() ?: return null,
        sessionFactory = scope.getOrNull<ProjectSessionFactory>(),
        settingsRepository = scope.getOrNull<SettingsRepository>()
    )
}

// Lowercase hex SHA-256 of the file contents, or null if the file cannot be read.
private fun computeFileSha256(file: File): String? = runCatching {
    // SHA-256 must be supported by every Java platform, so getInstance is not expected to fail;
    // runCatching still turns any read error, such as a missing file, into null.
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { stream ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = stream.read(buffer)
            // read returns -1 at end of stream; the <= 0 test also stops on 0, which read only
            // returns for a zero-length buffer.
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
    }
    // Each of the 32 digest bytes becomes two lowercase hex characters, giving a 64-character
    // string. The formatter treats a negative Byte as unsigned, so byte -1 becomes "ff" and byte
    // 10 becomes "0a".
    digest.digest().joinToString("") { byte -> "%02x".format(byte) }
}.getOrNull()
