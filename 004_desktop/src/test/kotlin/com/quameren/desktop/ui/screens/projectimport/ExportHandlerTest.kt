package com.quameren.desktop.ui.screens.projectimport

import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.HttpCatalogFetcher
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.data.marketplace.projects.ProjectPackageManifest
import com.quameren.desktop.data.marketplace.projects.ProjectsRepository
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.desktop.di.createWorkerFileSource
import com.quameren.desktop.domain.catalog.WorkflowImporter
import com.quameren.desktop.domain.marketplace.WorkerDependencyInstaller
import com.quameren.desktop.domain.projectpackage.PackageExporter
import com.quameren.desktop.domain.projectpackage.mailerWorkerAttributes
import com.quameren.desktop.domain.projectpackage.mailerWorkerSource
import com.quameren.desktop.domain.projectpackage.ProjectImportRequest
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter
import com.quameren.desktop.domain.projectpackage.ProjectPackageOutcome
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.desktop.redaction.ProjectPlanRepositoryImpl
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.workerplugins.WorkerJarBuilder
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.addBuiltJarVersion
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipFile
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/**
 * The export dialog's handler over the app's [PackageExporter]: it reads what the project holds,
 * and writes a handover package with the run history when that is chosen.
 */
class ExportHandlerTest {
    private val root: File = Files.createTempDirectory("ipek-export-handler").toFile()
    private val databases = ProjectDatabaseManager()
    private val previousAppData = System.setProperty("ipek.appDataDir", File(root, "appdata").absolutePath)

    @AfterTest
    fun cleanUp() {
        databases.closeAll()
        previousAppData?.let { System.setProperty("ipek.appDataDir", it) } ?: System.clearProperty("ipek.appDataDir")
        root.deleteRecursively()
    }

    private val source = mailerWorkerSource

    private val attributes = mailerWorkerAttributes

    private val workflow = Workflow(
        id = "wf-1",
        name = "Weekly note",
        workers = listOf(
            WorkerInstance(
                id = "mail",
                workerTypeId = "com.example.mailer@v1",
                config = WorkerConfig("mail-out", mapOf("subject" to "Hello", "apiKey" to "sk-live-123")),
            ),
        ),
    )

    private val running = mutableSetOf<String>()
    private val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
    private val projects = ProjectRepositoryImpl(
        preferences = settings,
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
    private val dbStore = ProjectDbStore()
    private val catalog = CatalogCache("http://127.0.0.1:9", SignatureVerifier(emptyList()), File(root, "catalog"), HttpCatalogFetcher())

    /** A project with one workflow on a built worker with an active daily schedule, a document and one earlier run. */
    private suspend fun exporter(): Pair<PackageExporter, String> {
        val jar = WorkerJarBuilder.build(File(root, "build"), source, attributes)
        packages.addBuiltJarVersion(jar, "com.example.mailer", 1, source, "first", "Mailer", "// gradle", "log", "")
        plugins.loadPackageVersion("com.example.mailer", 1)
        val folder = File(root, "author").apply { mkdirs() }
        val project = projects.createProject("Newsletter", folder.absolutePath).getOrThrow()
        val session = sessions.findSession(project.id)!!
        // The workflow reads one file of the project and one from outside it.
        val inside = File(project.folderPath, "data/list.csv").apply { parentFile.mkdirs(); writeText("a@example.org") }
        val outside = File(root, "elsewhere/footer.txt").apply { parentFile.mkdirs(); writeText("Bye") }
        sessions.withSession(session) {
            session.workflowRepository!!.saveWorkflow(
                workflow.copy(inputBindings = listOf(WorkflowInputBinding("mail", "in", InputBinding.UserFiles(listOf(inside.path, outside.path))))),
            )
            plans.withLock { savePlan("# Newsletter") }
            val daily = WorkflowScheduleDefinition("UTC", ScheduleRulesDocument(rules = listOf(DailyScheduleRule("daily", "07:15"))))
            AutomationScheduleStore(session.databaseLease!!).saveSchedule(
                UpsertAutomationScheduleCommand("wf-1", null, "Mornings", daily, AutomationControlState.ACTIVE, 0L, "op-1", ActorType.USER),
            )
        }
        val projectDir = File(project.folderPath)
        val runDir = File(WorkflowRunStore2(projectDir).workflowDirectory(workflow), "run_1")
        File(runDir, "mail-out/note.txt").apply { parentFile.mkdirs() }.writeText("sent")
        // The run's manifest keeps the workflow as it ran, its key included; the Project DB has a table of 3 rows.
        File(runDir, ".ipek/run-manifest.json").apply { parentFile.mkdirs() }.writeText(
            Json.encodeToString(WorkflowRunManifest.serializer(), WorkflowRunManifest(runId = "r1", workflowId = "wf-1", workflowName = "Weekly note", runPath = runDir.path, workflowSnapshot = workflow)),
        )
        val writer = RunSource2.WorkerSource("wf-1", "r1", "mail", "mail", "com.example.mailer")
        dbStore.runMigrations(projectDir, writer, listOf(DatastoreMigration(1, "notes", "CREATE TABLE notes(id INTEGER PRIMARY KEY, body TEXT)")))
        listOf("a", "b", "c").forEach { dbStore.executeWrite(projectDir, writer, "INSERT INTO notes(body) VALUES (?)", listOf(it)) }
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
            activeRunWorkflowIdsForProject = { running },
            marketplaceClient = com.quameren.desktop.di.createWorkerAvailability(catalog),
        )
        return exporter to project.id
    }

    @Test
    fun `the dialog's handler reads the project and writes a handover package with its run history`() = runBlocking {
        val (exporter, projectId) = exporter()
        val handler = ExportHandler(exporter, this)
        handler.load(projectId)

        val loaded = handler.state.value
        val inventory = assertNotNull(loaded.inventory, loaded.error)
        assertEquals(listOf("Weekly note" to true), inventory.workflows.map { it.name to it.hasAutomation })
        assertEquals(listOf("com.example.mailer" to true), inventory.workers.map { it.pluginId to it.bundled })
        assertEquals(1 to 2, inventory.historyRuns to inventory.historyFiles)
        assertEquals("Newsletter", loaded.selection.displayName)
        assertEquals(emptyList(), loaded.summary!!.blockers)
        assertTrue(loaded.isNothingToReview)

        handler.setIncludeRunHistory(true)
        handler.setIncludeInputFiles(true)
        handler.setIncludeData(true)
        handler.export(File(root, "newsletter.ipekproj"))
        val written = handler.state.first { it.result != null || it.error != null }
        val result = assertNotNull(written.result, written.error)
        ZipFile(result.file).use { zip ->
            assertNotNull(zip.getEntry("history/weekly-note/run_1/mail-out/note.txt"))
            val manifest = Json { ignoreUnknownKeys = true }.decodeFromString(
                ProjectPackageManifest.serializer(),
                zip.getInputStream(zip.getEntry("manifest.json")).readBytes().decodeToString(),
            )
            assertEquals(2, manifest.contents.history.count)
            assertTrue(manifest.handover)
            assertEquals(listOf(Triple("notes", 3L, listOf("id", "body"))), manifest.contents.data.tables.map { Triple(it.name, it.rows, it.columns) })
            // No entry, the run manifest included, keeps the key.
            assertTrue(zip.entries().asSequence().none { "sk-live-123" in zip.getInputStream(it).readBytes().decodeToString() })
        }

        // The package opens as a new project with the run history in the workflow's folder.
        val importer = ProjectPackageImporter(
            projects = projects,
            sessionFactory = sessions,
            projectsRepository = ProjectsRepository(),
            pluginPackageManager = packages,
            pluginManager = plugins,
            dependencyInstaller = WorkerDependencyInstaller(catalog, packages),
            projectPackageClient = createWorkerFileSource(catalog),
            workflowImporter = WorkflowImporter(),
            dbStore = ProjectDbStore(),
            planStore = plans,
            binaryDownloader = catalog,
            validateWorkflows = { _, _ -> emptyList() },
            analyticsTracker = NoopAnalytics,
            checkpointService = null,
            notifyWorkflowsChanged = {},
        )
        val outcome = importer.importPackage(
            ProjectImportRequest(result.file, result.sha256, "Newsletter copy", File(root, "other").apply { mkdirs() }.absolutePath, activateDashboards = false),
        )
        val imported = assertIs<ProjectPackageOutcome.Imported>(outcome, outcome.toString())
        assertEquals(emptyList(), imported.warnings)
        val copy = sessions.findSession(imported.project.id)!!
        val (restored, schedule) = sessions.withSession(copy) {
            val restored = copy.workflowRepository!!.observeWorkflows().first().single()
            restored to AutomationScheduleStore(copy.databaseLease!!).findScheduleByWorkflow(restored.id)
        }
        // The schedule arrives switched off.
        assertEquals(listOf("Mornings", "07:15", "OFF"), listOf(schedule?.name, (schedule?.definition?.rules?.rules?.single() as? DailyScheduleRule)?.localTime, schedule?.controlState?.name))
        val runDir = File(WorkflowRunStore2(File(imported.project.folderPath)).workflowDirectory(restored), "run_1")
        assertEquals("sent", File(runDir, "mail-out/note.txt").readText())
        // The copied run names its folder in the new project.
        assertEquals(runDir.absolutePath, WorkflowRunStore().readManifest(runDir).getOrThrow().runPath)
        // The input files arrived where the imported workflow's binding looks for them.
        val paths = (restored.inputBindings.single().binding as InputBinding.UserFiles).paths
        assertEquals(listOf("a@example.org", "Bye"), paths.map { File(it).readText() })
        assertTrue(paths.all { File(it).canonicalPath.startsWith(File(imported.project.folderPath).canonicalPath) }, paths.toString())
    }

    @Test
    fun `a running workflow blocks the export and an empty choice is refused`() = runBlocking {
        val (exporter, projectId) = exporter()
        running += "wf-1"
        val handler = ExportHandler(exporter, this)
        handler.load(projectId)
        assertTrue(handler.state.value.summary!!.blockers.any { "running" in it })
        assertFalse(handler.state.value.isNothingToReview)
        // Nothing is written while the export is refused.
        handler.export(File(root, "refused.ipekproj"))
        assertNull(handler.state.value.busyStage)
        assertFalse(File(root, "refused.ipekproj").exists())

        running.clear()
        handler.load(projectId)
        val inventory = handler.state.value.inventory!!
        val nothing = ExportFormatter.summarize(
            inventory,
            handler.state.value.selection.copy(workflowIds = emptySet(), includeDocument = false),
        )
        assertEquals(listOf("Choose at least one thing to export."), nothing.blockers)
    }
}
