package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.HttpCatalogFetcher
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.data.marketplace.projects.ProjectPackageReader
import com.quameren.desktop.data.marketplace.projects.ProjectsRepository
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.di.createWorkerAvailability
import com.quameren.desktop.di.createWorkerFileSource
import com.quameren.desktop.domain.catalog.WorkflowImporter
import com.quameren.desktop.domain.marketplace.WorkerDependencyInstaller
import com.quameren.desktop.domain.projectpackage.PackageExporter
import com.quameren.desktop.domain.projectpackage.ProjectPackageImporter
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.redaction.ProjectPlanRepositoryImpl
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class IpekMcpProjectPackageDebugServiceTest {
    private val root: File = Files.createTempDirectory("ipek-package-debug").toFile()
    private val databases = ProjectDatabaseManager()
    private val previousAppData = System.setProperty("ipek.appDataDir", File(root, "appdata").absolutePath)

    @AfterTest
    fun cleanUp() {
        databases.closeAll()
        previousAppData?.let { System.setProperty("ipek.appDataDir", it) } ?: System.clearProperty("ipek.appDataDir")
        root.deleteRecursively()
    }

    private val projects = ProjectRepositoryImpl(
        preferences = SettingsPreferenceStore(PropertiesSettings(Properties())),
        databaseManager = databases,
        projectGuardFactory = { AutoCloseable {} },
        deletionAction = {},
    )
    private val sessions = ProjectSessionFactory(projects, RepositoryRegistry(), databases)
    private val plans = ProjectPlanStore(ProjectPlanRepositoryImpl(projects, databases), NoopAnalytics, projects)
    private val library = File(root, "library")
    private val packages = WorkerPluginPackageManager(
        ioDispatcher = Dispatchers.IO,
        workerLibraryDir = library,
        provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO),
        appVersion = "1.0.0",
    )
    private val types = WorkerTypeRegistry()
    private val plugins = WorkerPluginManager(types, ExecutorRegistry(), WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()), packageManager = packages)

    // The catalog points at a closed loopback port; these projects use no catalog worker.
    private fun catalog() = CatalogCache("http://127.0.0.1:9", SignatureVerifier(emptyList()), File(root, "catalog"), HttpCatalogFetcher())

    private val service = IpekMcpProjectPackageDebugService(
        repository = projects,
        packageExporter = PackageExporter(
            projects = projects,
            sessionFactory = sessions,
            databaseManager = databases,
            pluginPackageManager = packages,
            pluginManager = plugins,
            dbStore = ProjectDbStore(),
            planStore = plans,
            workflowPackageExporter = WorkflowPackageExporter(types),
            projectsRepository = ProjectsRepository(),
            userPreferencesStore = SettingsPreferenceStore(PropertiesSettings(Properties())),
            analyticsTracker = NoopAnalytics,
            activeRunWorkflowIdsForProject = { emptySet() },
            marketplaceClient = createWorkerAvailability(catalog()),
        ),
        packageImporter = ProjectPackageImporter(
            projects = projects,
            sessionFactory = sessions,
            projectsRepository = ProjectsRepository(),
            pluginPackageManager = packages,
            pluginManager = plugins,
            dependencyInstaller = WorkerDependencyInstaller(catalog(), packages),
            projectPackageClient = createWorkerFileSource(catalog()),
            workflowImporter = WorkflowImporter(),
            dbStore = ProjectDbStore(),
            planStore = plans,
            binaryDownloader = catalog(),
            validateWorkflows = { _, _ -> emptyList() },
            analyticsTracker = NoopAnalytics,
            checkpointService = null,
            notifyWorkflowsChanged = {},
        ),
        packageReader = ProjectPackageReader(),
        sessionFactory = sessions,
        settingsRepository = SettingsPreferenceStore(PropertiesSettings(Properties())),
    )

    @Test
    fun `a project exported, deleted and imported again through the debug tools comes back`() = runBlocking<Unit> {
        val project = projects.createProject("Alpha", File(root, "projects").apply { mkdirs() }.absolutePath).getOrThrow()
        val session = assertNotNull(sessions.findSession(project.id))
        sessions.withSession(session) {
            plans.withLock { savePlan("# Alpha\n\nKeep this.") }
        }
        val packageFile = File(root, "alpha.ipekproj")

        val exported = assertNotNull(service.callTool("debug_export_project", buildJsonObject {
            put("projectId", project.id); put("path", packageFile.absolutePath)
        }))
        assertFalse(exported.isError, exported.text)
        val sha = exported.structuredContent.jsonObject["sha256"]!!.jsonPrimitive.content

        val inspected = assertNotNull(service.callTool("debug_inspect_project_package", buildJsonObject {}))
        assertEquals(sha, inspected.structuredContent.jsonObject["sha256"]!!.jsonPrimitive.content, inspected.text)

        projects.openProject(project.id)
        val refused = assertNotNull(service.callTool("debug_delete_project", buildJsonObject { put("projectId", project.id) }))
        assertTrue(refused.isError)
        projects.clearCurrentProject()
        val deleted = assertNotNull(service.callTool("debug_delete_project", buildJsonObject { put("projectId", project.id) }))
        assertFalse(deleted.isError, deleted.text)
        assertNull(projects.findProjectById(project.id))

        // Path and checksum default to the last export.
        val imported = assertNotNull(service.callTool("debug_import_project", buildJsonObject {
            put("projectName", "Alpha again"); put("parentFolder", File(root, "imported").apply { mkdirs() }.absolutePath)
        }))
        assertFalse(imported.isError, imported.text)
        val copy = assertNotNull(projects.findProjectById(imported.structuredContent.jsonObject["projectId"]!!.jsonPrimitive.content))
        val copySession = assertNotNull(sessions.findSession(copy.id))
        val document = sessions.withSession(copySession) { plans.loadPlan()?.markdown }
        assertTrue(document!!.startsWith("# Alpha"), document)
        assertNull(service.callTool("list_workflows", buildJsonObject {}))
    }
}
