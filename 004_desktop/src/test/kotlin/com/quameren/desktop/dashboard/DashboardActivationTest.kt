package com.quameren.desktop.dashboard

import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.mcp.IpekMcpDashboardService
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.russhwolf.settings.PropertiesSettings
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.jsonArray
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * Dashboard activation as the agent and the Dashboard tab see it: a dashboard written through the tools is built (Gradle's stand-in
 * from stubs/ through -Dipek.gradleWrapper), and the candidate stays hidden until the agent activates its exact hash.
 */
class DashboardActivationTest {
    private val projectDir: File = Files.createTempDirectory("ipek-dashboard-activation").toFile()
    private var previousAppData: String? = null
    private var previousWrapper: String? = null
    private val manager = ProjectDatabaseManager()
    private val device = AppWindowManager(File(projectDir, "automation.db"))

    @BeforeTest
    fun useGradleStandIn() {
        previousAppData = System.setProperty("ipek.appDataDir", File(projectDir, "app-data").absolutePath)
        previousWrapper = System.setProperty("ipek.gradleWrapper", File("../stubs/gradle/gradlew").absolutePath)
    }

    @AfterTest
    fun cleanUp() {
        previousAppData?.let { System.setProperty("ipek.appDataDir", it) } ?: System.clearProperty("ipek.appDataDir")
        previousWrapper?.let { System.setProperty("ipek.gradleWrapper", it) } ?: System.clearProperty("ipek.gradleWrapper")
        manager.closeAll()
        device.close()
        projectDir.deleteRecursively()
    }

    private val source = """
        import com.quameren.dashboard.sdk.DashboardView
        import com.quameren.dashboard.sdk.RenderContext
        import com.quameren.dashboard.sdk.RenderMetadata
        import com.quameren.dashboard.sdk.ViewState
        import kotlinx.html.FlowContent
        import kotlinx.html.div
        import kotlinx.html.p

        class OrdersView : DashboardView() {
            override fun FlowContent.render(ctx: RenderContext, state: ViewState): RenderMetadata {
                val open = ctx.query("SELECT COUNT(*) AS n FROM orders WHERE status = 'open'").rows.first().long("n")
                div("panel") { p("dim") { +"${'$'}{ctx.query("SELECT id FROM orders").rowCount} orders, ${'$'}open open" } }
                return ctx.dataAsOf(ctx.renderedAt)
            }
        }
    """.trimIndent()

    private fun overview(session: DashboardSession): String {
        val server = assertNotNull(session.state.value.server, session.state.value.error)
        return HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(server.buildUrl() + "view/overview")).GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()
    }

    private val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
    private val repository = ProjectRepositoryImpl(
        preferences = settings,
        databaseManager = manager,
        projectGuardFactory = { AutoCloseable {} },
        deletionAction = {},
    )
    private val projectDb = ProjectDbStore()

    /** Opens a project whose Project DB holds two orders, one open and one done. */
    private suspend fun openShop(): Project {
        val project = repository.createProject("Shop", projectDir.absolutePath).getOrThrow()
        repository.openProject(project.id)
        val root = File(project.folderPath).canonicalFile
        val worker = RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders")
        projectDb.runMigrations(root, worker, listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")))
        projectDb.executeBatch(root, worker, "INSERT INTO orders(status) VALUES (?)", listOf(listOf("open"), listOf("done")))
        return project
    }

    private suspend fun IpekMcpDashboardService.tool(name: String, build: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) =
        callTool(name, buildJsonObject(build))!!

    @Test
    fun `the open dashboard shows the activated candidate on its next request`() = runBlocking<Unit> {
        val project = openShop()
        val root = File(project.folderPath).canonicalFile
        val dashboardId = DashboardCatalogStore(root).createDashboard("Orders").id
        val session = DashboardSession(
            projectId = project.id,
            dataDirectory = root,
            dashboardId = dashboardId,
            projectDbStore = projectDb,
            automationStore = AutomationStore(device),
            projectionReconciler = NoActionReconciler,
            settingsRepository = settings,
            lastGoodFile = projectDir,
        )
        try {
            session.startServer()
            assertTrue("built and activated" in overview(session))

            val service = IpekMcpDashboardService(repository, settings, projectDb, publicationAppDataDir = File(projectDir, "app-data"))
            val written = service.callTool(
                "create_dashboard_source",
                buildJsonObject { put("dashboardId", dashboardId); put("content", source); put("confirmCreate", true) },
            )!!
            assertFalse(written.isError, written.text)
            val declared = service.callTool(
                "set_dashboard_declaration",
                buildJsonObject { put("dashboardId", dashboardId); put("entryClass", "OrdersView"); putJsonArray("pages") { add("overview") } },
            )!!
            assertFalse(declared.isError, declared.text)
            val built = service.callTool("build_dashboard_candidate", buildJsonObject { put("dashboardId", dashboardId); put("confirmBuild", true) })!!
            assertFalse(built.isError, built.text)
            val artifactHash = built.structuredContent.jsonObject["candidate"]!!.jsonObject["artifactHash"]!!.jsonPrimitive.content
            assertFalse("2 orders" in overview(session), "a candidate is not shown before activation")

            val stale = service.callTool(
                "activate_dashboard_candidate",
                buildJsonObject { put("dashboardId", dashboardId); put("confirmActivate", true); put("expectedArtifactHash", "0".repeat(64)) },
            )!!
            assertTrue(stale.isError, "only the previewed hash activates")
            val activated = service.callTool(
                "activate_dashboard_candidate",
                buildJsonObject { put("dashboardId", dashboardId); put("confirmActivate", true); put("expectedArtifactHash", artifactHash) },
            )!!
            assertFalse(activated.isError, activated.text)
            assertTrue("2 orders, 1 open" in overview(session))
        } finally {
            session.close()
        }
    }

    private val dataSource = """
        import com.quameren.dashboard.sdk.*

        class OrdersData : DashboardView() {
            override fun data(ctx: DataContext): DashboardData = DashboardData(
                listOf(
                    PublicationDataset(
                        id = "orders", title = "Orders", idColumn = "id",
                        columns = listOf(PublicationColumn("id", PublicationColumnType.INTEGER), PublicationColumn("status", PublicationColumnType.TEXT)),
                        rows = { ctx.queryNamed("ORDERS", "SELECT id, status FROM orders").records() },
                    ),
                ),
                ctx.now,
            )

            override fun javascript() = "ipek.dashboard({ pages: { overview: { data: ['orders'], render: function (v) {" +
                " if (v.param('broken')) v.rows('customers');" +
                " var rows = v.rows('orders').filter(function (r) { return r.status === v.param('status', 'open'); });" +
                " return v.h('main', null, rows.map(function (r) { return v.h('p', { key: r._id }, 'order ' + r.id + ' is ' + r.status); }));" +
                " } } } });"
        }
    """.trimIndent()

    /** The app's web engine; surefire runs the tests with java.awt.headless, which it would refuse. */
    private val engine = object : SnapshotSource by DashboardViewCheck {
        override fun currentSnapshotId(): String? = null
    }

    @Test
    fun `a data dashboard's view runs in the preview over its rows, reports a script error, activates by its hash, and its snapshot opens in the preview`() = runBlocking<Unit> {
        val project = openShop()
        val root = File(project.folderPath).canonicalFile
        val dashboardId = DashboardCatalogStore(root).createDashboard("Orders").id
        val service = IpekMcpDashboardService(
            repository, settings, projectDb, publicationAppDataDir = File(projectDir, "app-data"), viewRunner = DashboardViewChecker(engine),
        )
        service.tool("create_dashboard_source") { put("dashboardId", dashboardId); put("content", dataSource); put("confirmCreate", true) }
        service.tool("set_dashboard_declaration") {
            put("dashboardId", dashboardId); put("entryClass", "OrdersData"); put("model", "data"); putJsonArray("pages") { add("overview") }
            putJsonObject("publication") {}
        }
        val built = service.tool("build_dashboard_candidate") { put("dashboardId", dashboardId); put("confirmBuild", true) }
        assertFalse(built.isError, built.text)
        val artifactHash = built.structuredContent.jsonObject["candidate"]!!.jsonObject["artifactHash"]!!.jsonPrimitive.content

        val done = service.tool("preview_dashboard_render") { put("dashboardId", dashboardId); put("page", "overview"); putJsonObject("parameters") { put("status", "done") } }
        assertFalse(done.isError, done.text)
        assertEquals("order 2 is done", done.structuredContent.jsonObject["text"]!!.jsonPrimitive.content)
        val broken = service.tool("preview_dashboard_render") { put("dashboardId", dashboardId); put("page", "overview"); putJsonObject("parameters") { put("broken", "1") } }
        val error = broken.structuredContent.jsonObject["errors"]!!.jsonArray.single().jsonObject
        assertEquals("data", error["kind"]!!.jsonPrimitive.content)
        assertTrue("'customers'" in error["message"]!!.jsonPrimitive.content, broken.text)

        val activated = service.tool("activate_dashboard_candidate") {
            put("dashboardId", dashboardId); put("confirmActivate", true); put("expectedArtifactHash", artifactHash)
        }
        assertFalse(activated.isError, activated.text)

        // "Open preview" opens the prepared snapshot's page, which loads its runtime, view and data.
        val prepared = service.tool("prepare_dashboard_publication") {
            put("dashboardId", dashboardId); put("confirmPrepare", true); put("expectedArtifactHash", artifactHash)
        }
        assertFalse(prepared.isError, prepared.text)
        val session = DashboardSession(
            projectId = project.id, dataDirectory = root, dashboardId = dashboardId, projectDbStore = projectDb,
            automationStore = AutomationStore(device), projectionReconciler = NoActionReconciler, settingsRepository = settings, lastGoodFile = projectDir,
        )
        try {
            session.startServer()
            val url = assertNotNull(session.publicationUrl(assertNotNull(PublicationCandidateStore(project.id, dashboardId).findLatestCandidate())))
            val drawn = assertNotNull(DashboardViewCheck.fetchContent(url, 15_000), url)
            assertTrue("\"status\":\"ok\"" in drawn && "\"unavailable\":[]" in drawn && "\"datasets\":[\"orders\"]" in drawn, drawn)
        } finally {
            session.close()
        }
    }

    @Test
    fun `create_dashboard_source without content writes a data dashboard that builds, previews and activates as it is`() = runBlocking<Unit> {
        val dashboardId = DashboardCatalogStore(File(openShop().folderPath).canonicalFile).createDashboard("Orders").id
        val service = IpekMcpDashboardService(
            repository, settings, projectDb, publicationAppDataDir = File(projectDir, "app-data"), viewRunner = DashboardViewChecker(engine),
        )
        val created = service.tool("create_dashboard_source") { put("dashboardId", dashboardId); put("confirmCreate", true) }
        val built = service.tool("build_dashboard_candidate") { put("dashboardId", dashboardId); put("confirmBuild", true) }
        assertEquals("data", built.structuredContent.jsonObject["model"]?.jsonPrimitive?.content, built.text)
        val drawn = service.tool("preview_dashboard_render") { put("dashboardId", dashboardId); put("page", "overview") }
        assertTrue(drawn.structuredContent.jsonObject["text"]!!.jsonPrimitive.content.startsWith("Overview"), drawn.text)
        val activated = service.tool("activate_dashboard_candidate") {
            put("dashboardId", dashboardId); put("confirmActivate", true)
            put("expectedArtifactHash", built.structuredContent.jsonObject["candidate"]!!.jsonObject["artifactHash"]!!.jsonPrimitive.content)
        }
        assertFalse(activated.isError, activated.text)

        // An edit written with the field names the patch tools' schema advertises applies.
        val (find, replace) = IpekMcpWorkerSourceService.sourceEditsSchema()["items"]!!.jsonObject["required"]!!.jsonArray.map { it.jsonPrimitive.content }
        val patched = service.tool("patch_dashboard_source") {
            put("dashboardId", dashboardId); put("expectedHash", created.structuredContent.jsonObject["contentHash"]!!.jsonPrimitive.content)
            putJsonArray("edits") { addJsonObject { put(find, "'Overview'"); put(replace, "'Orders'") } }
        }
        assertFalse(patched.isError, patched.text)
    }
}
