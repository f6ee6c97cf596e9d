package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionContext
import com.quameren.dashboard.sdk.ActionRequest
import com.quameren.dashboard.sdk.ActionResult
import com.quameren.dashboard.sdk.ActionStep
import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.RenderMetadata
import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDb
import com.quameren.desktop.datastore.ProjectDbContext
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.datastore.SchemaMigrator
import com.quameren.desktop.datastore.SqliteConnections
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import kotlinx.coroutines.runBlocking
import kotlinx.html.FlowContent
import kotlinx.html.InputType
import kotlinx.html.input
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A dashboard button clicked through the render server: token, confirmation page, Project DB write. */
class DashboardActionsTest {
    private class OrdersView : DashboardView() {
        override fun FlowContent.render(ctx: RenderContext, state: ViewState): RenderMetadata {
            with(ctx) {
                form("mark-done", requiresFreshData = true) {
                    input(type = InputType.hidden, name = "order") { value = "1" }
                    input(type = InputType.submit) { value = "Mark done" }
                }
            }
            return ctx.dataAsOf(null)
        }

        override fun handleAction(ctx: ActionContext, action: ActionRequest): ActionResult = ActionResult.Plan(
            listOf(ActionStep.DatastoreWrite("UPDATE orders SET status = ? WHERE id = ?", listOf("done", action.first("order")!!.toLong()))),
            successMessage = "Order marked done.",
        )
    }

    private val projectRoot: File = Files.createTempDirectory("ipek-dashboard-button").toFile()
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val databases = ProjectDatabaseManager()
    private val coordinator = WorkflowRunCoordinator(
        databaseManager = databases,
        planner = workerTypes,
        workerLeases = WorkerRuntimeManager(executors),
        executor = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors),
    )
    private val store = ProjectDbStore()
    private val view = OrdersView()
    private val service = DashboardActionService(
        projectId = "p1", projectRoot = projectRoot, databaseId = "orders-board", databaseManager = databases,
        catalog = workerTypes, runStarter = coordinator, logger = MemoryLogStore(), queryService = store,
        sessionProvider = { CapabilityGrantSet(allowsDatastoreWrites = true) },
    )
    private val auditLog = ActionAuditLog(projectRoot, "orders-board")
    private val actions = DashboardActions(
        dataDirectory = projectRoot, fallbackView = view, projectDbStore = store, projectionReconciler = service,
        auditLog = auditLog, linkResolver = { null }, currentIdentity = { "artifact-1" }, allowedHosts = { emptySet() },
    )
    private val server = DashboardRenderServer(
        DashboardRouteDependencies(
            pages = listOf("overview"),
            render = { state ->
                DashboardRenderer().renderToFile(projectRoot, "p1", view, state, store, DashboardAvailability.Available(emptyList()), actions::issueToken)
            },
            handleAction = actions::submitRequest,
            confirmation = actions::loadPendingAction,
            actionMessage = actions::findNotice,
            takeNotice = actions::findWarning,
        ),
    )
    private val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build()

    init {
        runBlocking {
            val db = ProjectDb(projectRoot, File(projectRoot, "datastore.db"))
            db.executeWrite { db.initialize(it) }
            SchemaMigrator.applyMigrations(
                db, ProjectDbContext(projectRoot), RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders"),
                listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")),
                isCancelled = { false }, onSnapshot = { null },
            )
            db.executeWrite { SqliteConnections.execute(it, "INSERT INTO orders(id, status) VALUES (1, 'open')") }
            db.shutdownGracefully()
        }
    }

    @AfterTest
    fun close() {
        server.stop()
        coordinator.close()
        databases.closeAll()
        projectRoot.deleteRecursively()
    }

    private fun status(): String? = runBlocking {
        val db = ProjectDb(projectRoot, File(projectRoot, "datastore.db"))
        try {
            db.executeRead { SqliteConnections.queryString(it, "SELECT status FROM orders WHERE id = 1") }
        } finally {
            db.shutdownGracefully()
        }
    }

    private fun get(url: String): HttpResponse<String> =
        client.send(HttpRequest.newBuilder(URI(url)).GET().build(), HttpResponse.BodyHandlers.ofString())

    private fun post(url: String, body: String): HttpResponse<String> = client.send(
        HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString(),
    )

    private fun field(html: String, name: String): String =
        Regex("""name="$name" value="([^"]*)"|value="([^"]*)" name="$name"|name="$name"[^>]*value="([^"]*)"""")
            .find(html)!!.groupValues.drop(1).first { it.isNotEmpty() }

    @Test
    fun `the page's action token leads to a confirmation, and confirming writes the Project DB once`() {
        val base = server.ensureEndpoint().buildUrl()
        val page = get(base + "view/overview").body()
        val form = "_ipek_action_token=${field(page, "_ipek_action_token")}&_ipek_data_revision=${field(page, "_ipek_data_revision")}&order=1"

        val submitted = post(base + "action/mark-done", form)
        assertEquals(303, submitted.statusCode())
        val confirmLocation = submitted.headers().firstValue("Location").get()
        assertTrue(confirmLocation.startsWith("../confirm/"))
        assertEquals("open", status())

        val confirmPage = get(base + confirmLocation.removePrefix("../")).body()
        assertTrue("Update Project DB." in confirmPage)

        val confirmed = post(base + "action/mark-done", "_ipek_intent_token=${field(confirmPage, "_ipek_intent_token")}")
        assertEquals(303, confirmed.statusCode())
        val back = confirmed.headers().firstValue("Location").get()
        assertTrue(back.startsWith("../view/overview?_ipek_notice="), back)
        assertEquals("done", status())
        assertTrue("\"outcome\":\"completed\"" in auditLog.file.readText())

        // The spent action token is refused and the page says why.
        val replay = post(base + "action/mark-done", form)
        val messageLocation = replay.headers().firstValue("Location").get()
        assertTrue(messageLocation.startsWith("../message/"))
        assertTrue("This action form expired." in get(base + messageLocation.removePrefix("../")).body())
    }
}
