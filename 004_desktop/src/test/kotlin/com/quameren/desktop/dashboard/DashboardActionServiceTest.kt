package com.quameren.desktop.dashboard

import com.quameren.desktop.automation.registerReportWriter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.dashboard.sdk.ActionResult
import com.quameren.dashboard.sdk.ActionStep
import com.quameren.dashboard.sdk.ActionValue
import com.quameren.dashboard.sdk.HttpMethod
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.DatastoreException
import com.quameren.desktop.datastore.ErrorCode
import com.quameren.desktop.datastore.ProjectDb
import com.quameren.desktop.datastore.ProjectDbContext
import com.quameren.desktop.datastore.ProjectDbSchema
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.datastore.SchemaMigrator
import com.quameren.desktop.datastore.SqliteConnections
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import com.quameren.desktop.domain.usecases.builder.GreetingWriterWorker
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import com.russhwolf.settings.PropertiesSettings
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A dashboard action plan prepared, confirmed and run through the host's action service. */
class DashboardActionServiceTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-dashboard-actions").toFile()
    private val storeFile = File(projectRoot, "datastore.db")
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val databases = ProjectDatabaseManager()
    private val coordinator = WorkflowRunCoordinator(
        databaseManager = databases,
        planner = workerTypes,
        workerLeases = WorkerRuntimeManager(executors),
        executor = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors),
    )
    private val workflow = Workflow(
        id = "wf-greeting",
        name = "Greeting",
        workers = listOf(WorkerInstance(id = "writer", workerTypeId = "com.example.writer", config = WorkerConfig("writer-out"))),
    )
    private var grants = CapabilityGrantSet(allowedWorkflows = setOf("wf-greeting"), allowsDatastoreWrites = true)
    private val service = DashboardActionService(
        projectId = "p1",
        projectRoot = projectRoot,
        databaseId = "orders-board",
        databaseManager = databases,
        catalog = workerTypes,
        runStarter = coordinator,
        logger = MemoryLogStore(),
        queryService = ProjectDbStore(),
        sessionProvider = { grants },
        workflowStarter = { workflowId, runId -> opened += DashboardOpenRunRequest(workflowId, runId) },
    )
    private val opened = mutableListOf<DashboardOpenRunRequest>()

    init {
        val schema = workerTypes.registerReportWriter()
        executors.register(
            "com.example.writer",
            WorkerPluginExecutorAdapter("com.example.writer", "com.example.writer", GreetingWriterWorker::class.java, schema, PropertiesSettings(Properties())),
        )
        databases.acquire("p1", projectRoot).use { lease -> runBlocking { lease.workflowRepository.saveWorkflow(workflow) } }
        runBlocking {
            val db = ProjectDb(projectRoot, storeFile)
            db.executeWrite { db.initialize(it) }
            SchemaMigrator.applyMigrations(
                db,
                ProjectDbContext(projectRoot),
                RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders"),
                listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")),
                isCancelled = { false },
                onSnapshot = { null },
            )
            db.executeWrite { SqliteConnections.execute(it, "INSERT INTO orders(id, status) VALUES (1, 'open')") }
            db.shutdownGracefully()
        }
    }

    @AfterTest
    fun close() {
        coordinator.close()
        databases.closeAll()
        projectRoot.deleteRecursively()
    }

    private fun revisionAndStatus(): Pair<Long, String?> = runBlocking {
        val db = ProjectDb(projectRoot, storeFile)
        try {
            db.executeRead { c ->
                ProjectDbSchema.getMetaLong(c, "data_revision") to SqliteConnections.queryString(c, "SELECT status FROM orders WHERE id = 1")
            }
        } finally {
            db.shutdownGracefully()
        }
    }

    private val markDone = ActionStep.DatastoreWrite("UPDATE orders SET status = ? WHERE id = ?", listOf("done", 1))

    @Test
    fun `a confirmed plan starts the workflow and writes the Project DB at the rendered revision`() = runBlocking {
        val (rendered, _) = revisionAndStatus()
        val prepared = service.reconcilePlan(ActionResult.Plan(listOf(ActionStep.RunWorkflow("wf-greeting"), markDone)), rendered)

        assertTrue(prepared.requiresConfirmation)
        assertEquals(listOf("Run workflow “Greeting”.", "Update Project DB."), prepared.confirmationLines)
        // Preparing changes nothing: no run, no write.
        assertFalse(coordinator.hasActiveRun("wf-greeting", "p1"))
        assertEquals(rendered to "open", revisionAndStatus())

        val confirmation = service.reconcileProjection(prepared, rendered)

        assertEquals(1, confirmation.runIds.size)
        withTimeout(60_000) { while (coordinator.hasActiveRun("wf-greeting", "p1")) delay(20) }
        val run = coordinator.states.value.single { it.request.runRequestId == confirmation.runIds.single() }
        assertEquals(CoordinatedRunStatus.SUCCEEDED, run.status)
        assertEquals(RunSource.DASHBOARD, run.request.source)
        assertEquals("hello from the first worker", File(requireNotNull(run.runPath), "writer-out/greeting.txt").readText())
        assertEquals(rendered + 1 to "done", revisionAndStatus())

        // The finished run can be opened from a dashboard; an id that names no run folder cannot.
        val runFolder = File(requireNotNull(run.runPath)).name
        val open = service.reconcilePlan(ActionResult.Plan(listOf(ActionStep.OpenRun("wf-greeting", runFolder))), null)
        assertFalse(open.requiresConfirmation)
        service.reconcileProjection(open, null)
        assertEquals(DashboardOpenRunRequest("wf-greeting", runFolder), opened.single())
        val missing = assertFailsWith<DashboardException> {
            service.reconcilePlan(ActionResult.Plan(listOf(ActionStep.OpenRun("wf-greeting", "run_99"))), null)
        }
        assertEquals("RUN_NOT_FOUND", missing.code)
    }

    @Test
    fun `a write is refused when the rows changed since the render or the grant was revoked while confirming`() = runBlocking {
        val (rendered, _) = revisionAndStatus()
        val prepared = service.reconcilePlan(ActionResult.Plan(listOf(markDone)), rendered)

        val stale = assertFailsWith<DatastoreException> { service.reconcileProjection(prepared, rendered - 1) }
        assertEquals(ErrorCode.DATA_REVISION_CONFLICT, stale.code)

        grants = grants.copy(allowsDatastoreWrites = false)
        val revoked = assertFailsWith<DashboardException> { service.reconcileProjection(prepared, rendered) }
        assertEquals("DATASTORE_WRITE_NOT_ALLOWED", revoked.code)
        assertEquals(rendered to "open", revisionAndStatus())
    }

    @Test
    fun `preparation refuses a write without a rendered revision and a workflow the dashboard was not granted`() = runBlocking {
        val noRevision = assertFailsWith<DashboardException> { service.reconcilePlan(ActionResult.Plan(listOf(markDone)), null) }
        assertEquals("DATA_REVISION_REQUIRED", noRevision.code)

        grants = grants.copy(allowedWorkflows = emptySet())
        val denied = assertFailsWith<DashboardException> {
            service.reconcilePlan(ActionResult.Plan(listOf(ActionStep.RunWorkflow("wf-greeting"))), 1L)
        }
        assertEquals("WORKFLOW_NOT_ALLOWED", denied.code)
        assertFalse(coordinator.hasActiveRun("wf-greeting", "p1"))
    }

    @Test
    fun `an HTTP request step carries the setting and secret saved for the dashboard, and is refused without them`() = runBlocking {
        val dashboard = DashboardStore("p1", projectRoot, SettingsPreferenceStore(PropertiesSettings(Properties())), "orders-board")
        val jar = File(projectRoot, "dashboard.jar").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val unsigned = DashboardTrustedManifest(
            dashboardId = "orders-board", entryClass = "Dashboard", sourceHash = "s", jarHash = DashboardStore.jarHashOf(jar.readBytes()),
            artifactHash = "", capabilityHash = "c", dependencies = emptyList(), pages = listOf("overview"), runsWorkflows = emptyList(),
            networkHosts = listOf("203.0.113.7"), datastoreWrite = false, builtAt = 0,
            parameters = listOf(DashboardParameterDeclaration("notifyToken"), DashboardParameterDeclaration("apiKey", secret = true)),
        )
        dashboard.record(jar, unsigned.copy(artifactHash = DashboardStore.expectedArtifactHash(unsigned)), emptyMap())
        dashboard.finishedManifest()
        val sent = mutableListOf<Pair<String, String>>()
        // The lookups as the Dashboard route hands them to its action service; the request is captured, not sent
        // (203.0.113.7 is a documentation address).
        val http = DashboardActionService(
            projectId = "p1", projectRoot = projectRoot, databaseId = "orders-board", databaseManager = databases, catalog = workerTypes,
            runStarter = coordinator, logger = MemoryLogStore(), queryService = ProjectDbStore(),
            sessionProvider = { CapabilityGrantSet(allowedHosts = setOf("203.0.113.7")) },
            linkResolver = dashboard::actionSetting,
            pathResolver = dashboard::actionSecret,
            actionExecutor = object : HttpActionHandler {
                override fun execute(request: ActionStep.HttpRequest, url: NormalizedDashboardUrl, variable: (String) -> String, secret: (String) -> String) {
                    sent += variable("notifyToken") to secret("apiKey")
                }
            },
        )
        val notify = ActionResult.Plan(
            listOf(
                ActionStep.HttpRequest(
                    HttpMethod.POST,
                    "https://203.0.113.7/notify",
                    mapOf("X-Token" to ActionValue.Setting("notifyToken"), "X-Key" to ActionValue.Secret("apiKey")),
                ),
            ),
        )

        val missing = assertFailsWith<DashboardException> { http.reconcileProjection(http.reconcilePlan(notify, null), null) }
        assertEquals("SETTING_MISSING", missing.code)

        // What the settings page stores when the user saves the form.
        dashboard.storeParameter("notifyToken", "wh-1")
        dashboard.storeSecret("apiKey", "k-2")
        http.reconcileProjection(http.reconcilePlan(notify, null), null)
        assertEquals(listOf("wh-1" to "k-2"), sent)
    }
}
