package com.quameren.desktop.ui.screens.projectimport

import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.HttpCatalogFetcher
import com.quameren.desktop.data.marketplace.LoopbackCatalog
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.data.marketplace.projects.ProjectPackageContents
import com.quameren.desktop.data.marketplace.projects.ProjectPackageDraft
import com.quameren.desktop.data.marketplace.projects.ProjectPackageManifest
import com.quameren.desktop.data.marketplace.projects.ProjectInspection
import com.quameren.desktop.data.marketplace.projects.ProjectPackageReader
import com.quameren.desktop.data.marketplace.projects.ProjectsRepository
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDb
import com.quameren.desktop.datastore.ProjectDbContext
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.datastore.SchemaMigrator
import com.quameren.desktop.datastore.SqliteConnections
import com.quameren.desktop.di.createWorkerAvailability
import com.quameren.desktop.di.createWorkerFileSource
import com.quameren.desktop.domain.catalog.WorkflowImporter
import com.quameren.desktop.domain.marketplace.WorkerDependencyInstaller
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.projectpackage.ExportOutcome
import com.quameren.desktop.domain.projectpackage.PackageExporter
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter
import com.quameren.desktop.domain.projectpackage.ProjectSource
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.redaction.ProjectPlanRepositoryImpl
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.workerplugins.WorkerJarBuilder
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.addBuiltJarVersion
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * The import dialog's view model over the app's importer: a project package opens as a new
 * project with its workflow and Project DB, and merges into an existing project without replacing
 * anything there.
 */
class ProjectImportViewModelTest {
    private val root: File = Files.createTempDirectory("ipek-import-vm").toFile()
    private val databases = ProjectDatabaseManager()
    private val previousAppData = System.setProperty("ipek.appDataDir", File(root, "appdata").absolutePath)

    @AfterTest
    fun cleanUp() {
        databases.closeAll()
        previousAppData?.let { System.setProperty("ipek.appDataDir", it) } ?: System.clearProperty("ipek.appDataDir")
        root.deleteRecursively()
    }

    private val source = """
        package com.example.mailer

        import com.quameren.workerplugin.sdk.ExecutionContext
        import com.quameren.workerplugin.sdk.ExecutionResult
        import com.quameren.workerplugin.sdk.WorkerExecutor
        import com.quameren.workerplugin.sdk.annotations.StringParam
        import com.quameren.workerplugin.sdk.annotations.WorkerPlugin

        @WorkerPlugin(id = "com.example.mailer", name = "Mailer", description = "Sends a note", category = "Text")
        class MailerWorker : WorkerExecutor {
            @StringParam(name = "Subject", order = 1)
            var subject: String = ""

            override suspend fun execute(context: ExecutionContext): ExecutionResult = ExecutionResult.Success(subject)
        }
    """.trimIndent()

    private val attributes = mapOf(
        "WorkerPlugin-Class" to "com.example.mailer.MailerWorker",
        "WorkerPlugin-Id" to "com.example.mailer",
        "WorkerPlugin-Version" to "1.0.0",
        "WorkerPlugin-Name" to "Mailer",
        "SDK-Version" to "3.4.0",
        "WorkerPlugin-UsesDatastore" to "false",
    )

    private val projects = ProjectRepositoryImpl(
        preferences = SettingsPreferenceStore(PropertiesSettings(Properties())),
        databaseManager = databases,
        projectGuardFactory = { AutoCloseable {} },
        deletionAction = {},
    )
    private val library = File(root, "library")
    private val packages = WorkerPluginPackageManager(
        ioDispatcher = Dispatchers.IO,
        workerLibraryDir = library,
        provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO),
        appVersion = "1.0.0",
    )
    private val types = WorkerTypeRegistry()
    private val plugins = WorkerPluginManager(types, ExecutorRegistry(), WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()), packageManager = packages)
    private val sessions = ProjectSessionFactory(projects, RepositoryRegistry(), databases)
    private val plans = ProjectPlanStore(ProjectPlanRepositoryImpl(projects, databases), NoopAnalytics, projects)
    private val catalog = CatalogCache("http://127.0.0.1:9", SignatureVerifier(emptyList()), File(root, "catalog"), HttpCatalogFetcher())
    private val dbStore = ProjectDbStore()
    private val writer = RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders")

    private val importer = ProjectPackageImporter(
        projects = projects,
        sessionFactory = sessions,
        projectsRepository = ProjectsRepository(),
        pluginPackageManager = packages,
        pluginManager = plugins,
        dependencyInstaller = WorkerDependencyInstaller(catalog, packages),
        projectPackageClient = createWorkerFileSource(catalog),
        workflowImporter = WorkflowImporter(),
        dbStore = dbStore,
        planStore = plans,
        binaryDownloader = catalog,
        validateWorkflows = { _, _ -> emptyList() },
        analyticsTracker = NoopAnalytics,
        checkpointService = null,
        notifyWorkflowsChanged = {},
    )

    /** The author's project: one workflow on a built worker, a document and an orders table; exported with its data. */
    private suspend fun exported(): Pair<Project, File> {
        val jar = WorkerJarBuilder.build(File(root, "build"), source, attributes)
        packages.addBuiltJarVersion(jar, "com.example.mailer", 1, source, "first", "Mailer", "// gradle", "log", "")
        plugins.loadPackageVersion("com.example.mailer", 1)
        val project = projects.createProject("Newsletter", File(root, "author").apply { mkdirs() }.absolutePath).getOrThrow()
        val session = sessions.findSession(project.id)!!
        sessions.withSession(session) {
            session.workflowRepository!!.saveWorkflow(
                Workflow(
                    id = "wf-1",
                    name = "Weekly note",
                    workers = listOf(WorkerInstance("mail", "com.example.mailer@v1", WorkerConfig("mail-out", mapOf("subject" to "Hello")))),
                ),
            )
            plans.withLock { savePlan("# Newsletter") }
        }
        val folder = File(project.folderPath)
        val db = ProjectDb(folder, File(folder, "datastore.db"))
        db.executeWrite { db.initialize(it) }
        SchemaMigrator.applyMigrations(
            db,
            ProjectDbContext(folder),
            writer,
            listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")),
            isCancelled = { false },
            onSnapshot = { null },
        )
        db.shutdownGracefully()
        write(project, "INSERT INTO orders(id, status) VALUES (?, ?)", listOf(1, "open"))
        write(project, "INSERT INTO orders(id, status) VALUES (?, ?)", listOf(2, "done"))
        val exporter = PackageExporter(
            projects = projects,
            sessionFactory = sessions,
            databaseManager = databases,
            pluginPackageManager = packages,
            pluginManager = plugins,
            dbStore = dbStore,
            planStore = plans,
            workflowPackageExporter = WorkflowPackageExporter(types),
            projectsRepository = ProjectsRepository(),
            userPreferencesStore = SettingsPreferenceStore(PropertiesSettings(Properties())),
            analyticsTracker = NoopAnalytics,
            activeRunWorkflowIdsForProject = { emptySet() },
            marketplaceClient = createWorkerAvailability(catalog),
        )
        val written = exporter.exportProject(project.id, File(root, "newsletter.ipekproj"), includeData = true)
        return project to assertIs<ExportOutcome.Written>(written, written.toString()).file
    }

    private suspend fun write(project: Project, sql: String, params: List<Any?>) {
        dbStore.execute(sql, params, File(project.folderPath, "datastore.db"), null, writer, null, null, null)
    }

    private suspend fun orders(project: Project): String? =
        dbStore.databaseFor(File(project.folderPath))!!.executeRead {
            SqliteConnections.queryString(it, "SELECT group_concat(id || ':' || status, ',') FROM (SELECT * FROM orders ORDER BY id)")
        }

    @Test
    fun `the dialog's view model imports a package as a new project with a free name, its workflow and its Project DB`() = runBlocking {
        val (_, file) = exported()
        val viewModel = ProjectImportViewModel(importer, ProjectPackageReader(), { setOf("Newsletter") }, this, this)
        viewModel.setLocation(File(root, "other").apply { mkdirs() }.absolutePath)
        viewModel.importFile(file)
        val inspected = viewModel.stateFlow.first { !it.inspecting && it.inspection != null }
        assertIs<ProjectInspection.InspectionSuccess>(inspected.inspection, inspected.error)
        assertEquals("Newsletter (2)", inspected.projectName)
        assertEquals(ProjectSource.FileSource, inspected.source)
        assertTrue(inspected.isReadyToImport, inspected.toString())

        var opened: Project? = null
        viewModel.importProject { opened = it.project }
        val done = viewModel.stateFlow.first { it.result != null || it.error != null }
        val project = done.result?.project ?: error(done.error.toString())
        assertEquals(project, opened)
        assertEquals("Newsletter (2)", project.name)
        val copy = sessions.findSession(project.id)!!
        assertEquals(listOf("Weekly note"), sessions.withSession(copy) { copy.workflowRepository!!.observeWorkflows().first().map { it.name } })
        assertEquals("1:open,2:done", orders(project))
    }

    @Test
    fun `a merge adds the package beside what the project has and appends only missing rows`() = runBlocking {
        val (author, file) = exported()
        write(author, "UPDATE orders SET status = ? WHERE id = ?", listOf("changed", 1))
        write(author, "DELETE FROM orders WHERE id = ?", listOf(2))
        // The dialog: the existing project as destination, its preview, then the orders table chosen.
        val viewModel = ProjectImportViewModel(importer, ProjectPackageReader(), { setOf("Newsletter") }, this, this)
        viewModel.importFile(file)
        viewModel.stateFlow.first { it.source != null }
        viewModel.setSelectedPackage(author.id)
        val preview = viewModel.stateFlow.first { it.mergePreview != null }.mergePreview!!
        assertEquals(listOf("Weekly note"), preview.workflowNameClashes)
        assertEquals(listOf("orders" to true), preview.tables.map { it.id to it.append })
        viewModel.toggleInSet("orders", true)

        var merged: Project? = null
        viewModel.importProject { merged = it.project }
        val done = viewModel.stateFlow.first { it.result != null || it.error != null }
        assertEquals(author.id, (done.result ?: error(done.error.toString())).project.id)
        assertEquals(author.id, merged?.id)
        val session = sessions.findSession(author.id)!!
        val (names, document) = sessions.withSession(session) {
            session.workflowRepository!!.observeWorkflows().first().map { it.name }.sorted() to plans.loadPlan()?.markdown
        }
        assertEquals(listOf("Weekly note", "Weekly note (2)"), names)
        assertEquals(2, Regex("# Newsletter").findAll(document.orEmpty()).count())
        // The project's own row stays as it is; the row it lacks comes back from the package.
        assertEquals("1:changed,2:done", orders(author))
    }

    @Test
    fun `a file naming a Marketplace template is taken as that template only when the catalog lists it with this file's hash`() = runBlocking {
        val written = ProjectsRepository().write(
            ProjectPackageDraft(
                manifest = ProjectPackageManifest(
                    projectTemplateId = "run.ipek.project.notes",
                    displayName = "Notes",
                    version = 2,
                    contents = ProjectPackageContents(document = true),
                ),
                readme = null,
                document = "# Notes",
                workflows = emptyList(),
                workers = emptyList(),
                dashboards = emptyList(),
                files = emptyList(),
                dataSnapshot = null,
            ),
            File(root, "notes.ipekproj"),
        )
        val details = (ProjectPackageReader().inspect(written.file, "1.0.0") as ProjectInspection.InspectionSuccess).details
        LoopbackCatalog(File(root, "server")).use { server ->
            val checked = ProjectPackageImporter(
                projects = projects,
                sessionFactory = sessions,
                projectsRepository = ProjectsRepository(),
                pluginPackageManager = packages,
                pluginManager = plugins,
                dependencyInstaller = WorkerDependencyInstaller(catalog, packages),
                projectPackageClient = createWorkerFileSource(catalog),
                workflowImporter = WorkflowImporter(),
                dbStore = dbStore,
                planStore = plans,
                binaryDownloader = server.cache(File(root, "cache")),
                validateWorkflows = { _, _ -> emptyList() },
                analyticsTracker = NoopAnalytics,
                checkpointService = null,
                notifyWorkflowsChanged = {},
            )
            fun publish(sha: String) = server.publish(
                """{"projects":[{"projectTemplateId":"run.ipek.project.notes","displayName":"Notes","latestVersion":2,
                    "files":{"packageFile":{"url":"projects/notes.ipekproj","sha256":"$sha"}}}]}""",
            )
            publish("0".repeat(64))
            assertTrue(checked.readSource(details).isFailure)
            publish(written.sha256)
            assertEquals(ProjectSource.Catalog("run.ipek.project.notes", 2), checked.readSource(details).getOrThrow())
        }
    }
}
