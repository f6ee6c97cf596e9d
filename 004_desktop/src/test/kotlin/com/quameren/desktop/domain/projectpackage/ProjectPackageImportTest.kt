package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.HttpCatalogFetcher
import com.quameren.desktop.data.marketplace.LoopbackCatalog
import com.quameren.desktop.data.marketplace.projects.ProjectBundleHasher
import com.quameren.desktop.data.marketplace.projects.ProjectPackageManifest
import com.quameren.desktop.data.marketplace.projects.ProjectPackageWorkerRecord
import com.quameren.desktop.domain.marketplace.PluginInstaller
import com.quameren.desktop.domain.marketplace.PluginInstallResult
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.data.marketplace.projects.ProjectsRepository
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.di.createWorkerFileSource
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.catalog.WorkflowImporter
import com.quameren.desktop.domain.marketplace.WorkerDependencyInstaller
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowValidator
import com.quameren.desktop.redaction.ProjectPlanRepositoryImpl
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.workerplugins.WorkerJarBuilder
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import com.quameren.desktop.workerplugins.packages.addBuiltJarVersion
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * A project exported by [PackageExporter] to a `.ipekproj` and imported by
 * [ProjectPackageImporter] into a new project on another library: the worker arrives bundled,
 * the workflow and the project document come back, and the API key is left out and listed.
 */
class ProjectPackageImportTest {
    private val root: File = Files.createTempDirectory("ipek-project-package").toFile()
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

    private fun packages(library: File) = WorkerPluginPackageManager(
        ioDispatcher = Dispatchers.IO,
        workerLibraryDir = library,
        provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO),
        appVersion = "1.0.0",
    )

    private class Side(
        val projects: ProjectRepositoryImpl,
        val sessions: ProjectSessionFactory,
        val plans: ProjectPlanStore,
        val packages: WorkerPluginPackageManager,
        val types: WorkerTypeRegistry,
        val plugins: WorkerPluginManager,
    )

    private fun side(name: String): Side {
        val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
        val projects = ProjectRepositoryImpl(
            preferences = settings,
            databaseManager = databases,
            projectGuardFactory = { AutoCloseable {} },
            deletionAction = {},
        )
        val packages = packages(File(root, "$name-library"))
        val types = WorkerTypeRegistry()
        val plugins = WorkerPluginManager(types, ExecutorRegistry(), WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()), packageManager = packages)
        return Side(
            projects = projects,
            sessions = ProjectSessionFactory(projects, RepositoryRegistry(), databases),
            plans = ProjectPlanStore(ProjectPlanRepositoryImpl(projects, databases), NoopAnalytics, projects),
            packages = packages,
            types = types,
            plugins = plugins,
        )
    }

    private fun catalog() = CatalogCache(
        "http://127.0.0.1:9",
        SignatureVerifier(emptyList()),
        File(root, "catalog"),
        HttpCatalogFetcher(),
    )

    @Test
    fun `an exported project imports into a new project with its worker, workflow, relinked document and a blank API key kept in its checklist`() = runBlocking {
        // The author's machine: a built worker, a project with one workflow using it and a document.
        val author = side("author")
        val jar = WorkerJarBuilder.build(File(root, "build"), source, attributes)
        author.packages.addBuiltJarVersion(jar, "com.example.mailer", 1, source, "first", "Mailer", "// gradle", "log", "")
        // Not loaded yet, as after a restart: the export loads the version it packs.
        val project = author.projects.createProject("Newsletter", File(root, "author").apply { mkdirs() }.absolutePath).getOrThrow()
        val session = author.sessions.findSession(project.id)!!
        author.sessions.withSession(session) {
            session.workflowRepository!!.saveWorkflow(
                Workflow(
                    id = "wf-1",
                    name = "Weekly note",
                    workers = listOf(
                        WorkerInstance(
                            id = "mail",
                            workerTypeId = "com.example.mailer@v1",
                            config = WorkerConfig("mail-out", mapOf("subject" to "Hello", "apiKey" to "sk-live-123")),
                        ),
                    ),
                ),
            )
            author.plans.withLock { savePlan("# Newsletter\n\nSend every Monday with [the note](ipek://workflow/wf-1).") }
        }

        val exporter = PackageExporter(
            projects = author.projects,
            sessionFactory = author.sessions,
            databaseManager = databases,
            pluginPackageManager = author.packages,
            pluginManager = author.plugins,
            dbStore = ProjectDbStore(),
            planStore = author.plans,
            workflowPackageExporter = WorkflowPackageExporter(author.types),
            projectsRepository = ProjectsRepository(),
            userPreferencesStore = SettingsPreferenceStore(PropertiesSettings(Properties())),
            analyticsTracker = NoopAnalytics,
            activeRunWorkflowIdsForProject = { emptySet() },
            marketplaceClient = com.quameren.desktop.di.createWorkerAvailability(catalog()),
        )
        val stages = mutableListOf<String>()
        val written = assertIs<ExportOutcome.Written>(
            exporter.exportProject(project.id, File(root, "newsletter.ipekproj"), onStage = { stages += it }),
        )
        assertTrue(stages.isNotEmpty())
        assertTrue(written.file.readBytes().toString(Charsets.ISO_8859_1).contains("sk-live-123").not())
        // The bundled version's fingerprint is the fixed-size hash an import's merge computes for it.
        val built = author.packages.getPackage("com.example.mailer")!!
        val fingerprint = ZipFile(built.packageFile).use { zip ->
            val version = built.manifest.versions.single()
            fun bytes(path: String?) = path?.let { zip.getInputStream(zip.getEntry(it)).use { input -> input.readBytes() } }
            ProjectBundleHasher.hash(bytes(version.sourcePath), bytes(version.buildGradlePath), bytes(version.jarPath))
        }
        assertEquals(fingerprint, written.manifest.contents.workers.single().contentHash)

        // Another machine: an empty library and no projects.
        val other = side("other")
        val importer = ProjectPackageImporter(
            projects = other.projects,
            sessionFactory = other.sessions,
            projectsRepository = ProjectsRepository(),
            pluginPackageManager = other.packages,
            pluginManager = other.plugins,
            dependencyInstaller = WorkerDependencyInstaller(catalog(), other.packages),
            projectPackageClient = createWorkerFileSource(catalog()),
            workflowImporter = WorkflowImporter(),
            dbStore = ProjectDbStore(),
            planStore = other.plans,
            binaryDownloader = catalog(),
            validateWorkflows = { _, _ -> emptyList() },
            analyticsTracker = NoopAnalytics,
            checkpointService = null,
            notifyWorkflowsChanged = {},
        )
        val parent = File(root, "other").apply { mkdirs() }
        val outcome = importer.importPackage(
            ProjectImportRequest(written.file, written.sha256, "Newsletter copy", parent.absolutePath, activateDashboards = false),
        )
        val imported = assertIs<ProjectPackageOutcome.Imported>(outcome, outcome.toString())
        assertEquals("Newsletter copy", imported.project.name)
        assertEquals(ProjectSource.FileSource, imported.source)

        val installed = other.packages.getPackage("com.example.mailer")!!.manifest.versions.single()
        assertEquals(1 to WorkerPluginVersionStatus.BUILT, installed.versionNumber to installed.status)

        val newSession = other.sessions.findSession(imported.project.id)!!
        val (workflows, document) = other.sessions.withSession(newSession) {
            newSession.workflowRepository!!.observeWorkflows().first() to other.plans.loadPlan()?.markdown
        }
        val workflow = workflows.single()
        assertEquals("Weekly note", workflow.name)
        val worker = workflow.workers.single()
        assertEquals("com.example.mailer" to 1, worker.workerPluginId to worker.workerVersion)
        assertEquals("Hello", worker.config.parameters["subject"])
        assertTrue(worker.config.parameters["apiKey"].let { it == null || it == "" }, worker.config.parameters.toString())
        assertTrue(document!!.startsWith("# Newsletter"))
        assertTrue(document.contains("(ipek://workflow/${workflow.id})"), document)
        assertEquals(imported.checklist, ImportChecklistStore.readChecklist(File(imported.project.folderPath)))

        val credential = imported.checklist.credentials.single()
        assertEquals(listOf("apiKey"), credential.paramPath)
        assertEquals("weekly-note", credential.workflowSlug)
    }

    @Test
    fun `an unreadable package is refused before a project is created`() = runBlocking {
        val other = side("other")
        val file = File(root, "plain.ipekproj").apply { writeText("not a zip") }
        val importer = ProjectPackageImporter(
            projects = other.projects,
            sessionFactory = other.sessions,
            projectsRepository = ProjectsRepository(),
            pluginPackageManager = other.packages,
            pluginManager = other.plugins,
            dependencyInstaller = WorkerDependencyInstaller(catalog(), other.packages),
            projectPackageClient = createWorkerFileSource(catalog()),
            workflowImporter = WorkflowImporter(),
            dbStore = ProjectDbStore(),
            planStore = other.plans,
            binaryDownloader = catalog(),
            validateWorkflows = { _, _ -> emptyList() },
            analyticsTracker = NoopAnalytics,
            checkpointService = null,
            notifyWorkflowsChanged = {},
        )
        val outcome = importer.importPackage(
            ProjectImportRequest(file, "0".repeat(64), "Copy", File(root, "other").apply { mkdirs() }.absolutePath, false),
        )
        val failed = assertIs<ProjectPackageOutcome.Failed>(outcome)
        assertEquals("read", failed.stage)
        assertNull(failed.projectKept)
        assertTrue(other.projects.observeProjects().first().isEmpty())
    }

    /** The mailer worker as the catalog carries it: authored locally, published under a catalog id. */
    private suspend fun catalogPackage(): ByteArray {
        val jar = WorkerJarBuilder.build(File(root, "build-catalog"), source, attributes)
        val authoring = packages(File(root, "authoring"))
        authoring.addBuiltJarVersion(jar, "com.example.mailer", 1, source, "first", "Mailer", "// gradle", "log", "")
        val out = java.io.ByteArrayOutputStream()
        ZipFile(authoring.listPackages().single().packageFile).use { zip ->
            ZipOutputStream(out).use { target ->
                for (entry in zip.entries()) {
                    var bytes = zip.getInputStream(entry).use { it.readBytes() }
                    if (entry.name == "manifest.json") {
                        bytes = bytes.decodeToString().replace("com.example.mailer", "run.ipek.mailer").toByteArray()
                    }
                    target.putNextEntry(ZipEntry(entry.name))
                    target.write(bytes)
                    target.closeEntry()
                }
            }
        }
        return out.toByteArray()
    }

    @Test
    fun `a catalog worker is listed by reference, in a handover too, and downloaded on import, and a running workflow stops the export`() = runBlocking {
        LoopbackCatalog(File(root, "server")).use { catalog ->
            val bytes = catalogPackage()
            catalog.files["workers/mailer-1.ipek"] = bytes
            catalog.publish(
                """{"workers":[{"pluginId":"run.ipek.mailer","displayName":"Mailer","latestVersion":1,"sdkMajor":3,
                   "files":{"ipek":{"url":"workers/mailer-1.ipek","sha256":"${SignatureVerifier.sha256Hex(bytes)}"}}}]}""",
            )
            val author = side("author")
            val authorCatalog = catalog.cache(File(root, "author-cache"))
            val index = assertIs<com.quameren.desktop.data.marketplace.CatalogState.Live>(authorCatalog.load()).index
            assertIs<PluginInstallResult.Installed>(PluginInstaller(authorCatalog, author.packages).install(index.workers.single()))
            assertIs<WorkerPluginLoadResult.Success>(author.plugins.loadPackageVersion("run.ipek.mailer", 1))
            val project = author.projects.createProject("Mail", File(root, "author").apply { mkdirs() }.absolutePath).getOrThrow()
            val session = author.sessions.findSession(project.id)!!
            author.sessions.withSession(session) {
                session.workflowRepository!!.saveWorkflow(
                    Workflow(
                        id = "wf-mail",
                        name = "Mail out",
                        workers = listOf(WorkerInstance(id = "m", workerTypeId = "run.ipek.mailer@v1", config = WorkerConfig("m-out", mapOf("subject" to "Hi")))),
                    ),
                )
            }
            var running = setOf("wf-mail")
            val exporter = PackageExporter(
                projects = author.projects,
                sessionFactory = author.sessions,
                databaseManager = databases,
                pluginPackageManager = author.packages,
                pluginManager = author.plugins,
                dbStore = ProjectDbStore(),
                planStore = author.plans,
                workflowPackageExporter = WorkflowPackageExporter(author.types),
                projectsRepository = ProjectsRepository(),
                userPreferencesStore = SettingsPreferenceStore(PropertiesSettings(Properties())),
                analyticsTracker = NoopAnalytics,
                activeRunWorkflowIdsForProject = { running },
                marketplaceClient = com.quameren.desktop.di.createWorkerAvailability(authorCatalog),
            )
            val target = File(root, "mail.ipekproj")
            assertEquals("gather", assertIs<ExportOutcome.Failed>(exporter.exportProject(project.id, target, handover = false)).stage)
            assertTrue(!target.exists())

            running = emptySet()
            val exported = exporter.exportProject(project.id, target)
            val written = assertIs<ExportOutcome.Written>(exported, exported.toString())
            val record = written.manifest.contents.workers.single()
            assertEquals("run.ipek.mailer" to ProjectPackageWorkerRecord.SOURCE_CATALOG, record.pluginId to record.source)
            assertTrue(written.manifest.entries.none { it.path == ProjectPackageManifest.workerFilePath("run.ipek.mailer") })

            val other = side("other")
            val otherCatalog = catalog.cache(File(root, "other-cache"))
            val importer = ProjectPackageImporter(
                projects = other.projects,
                sessionFactory = other.sessions,
                projectsRepository = ProjectsRepository(),
                pluginPackageManager = other.packages,
                pluginManager = other.plugins,
                dependencyInstaller = WorkerDependencyInstaller(otherCatalog, other.packages),
                projectPackageClient = createWorkerFileSource(otherCatalog),
                workflowImporter = WorkflowImporter(),
                dbStore = ProjectDbStore(),
                planStore = other.plans,
                binaryDownloader = otherCatalog,
                // As the app checks an imported workflow: against the loaded worker types.
                validateWorkflows = { workflow, file -> WorkflowValidator(other.types).validate(workflow, file).issues.map { it.message } },
                analyticsTracker = NoopAnalytics,
                checkpointService = null,
                notifyWorkflowsChanged = {},
            )
            val outcome = importer.importPackage(
                ProjectImportRequest(written.file, written.sha256, "Mail copy", File(root, "other").apply { mkdirs() }.absolutePath, false),
            )
            val imported = assertIs<ProjectPackageOutcome.Imported>(outcome, outcome.toString())
            assertEquals("downloaded", imported.checklist.workers.single().outcome)
            assertEquals(emptyList(), imported.warnings)
            assertEquals(WorkerOrigin.CATALOG, other.packages.originOf("run.ipek.mailer"))
        }
    }
}

/** A worker source with a credential parameter, as the package and export tests build it. */
internal val mailerWorkerSource = """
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

        @StringParam(name = "API key", order = 2)
        var apiKey: String = ""

        override suspend fun execute(context: ExecutionContext): ExecutionResult = ExecutionResult.Success(subject)
    }
""".trimIndent()

internal val mailerWorkerAttributes = mapOf(
    "WorkerPlugin-Class" to "com.example.mailer.MailerWorker",
    "WorkerPlugin-Id" to "com.example.mailer",
    "WorkerPlugin-Version" to "1.0.0",
    "WorkerPlugin-Name" to "Mailer",
    "SDK-Version" to "3.4.0",
    "WorkerPlugin-UsesDatastore" to "false",
)
