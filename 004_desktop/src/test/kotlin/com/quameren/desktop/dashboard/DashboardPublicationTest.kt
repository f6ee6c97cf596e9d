package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardData
import com.quameren.dashboard.sdk.DashboardRouteState
import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.DataContext
import com.quameren.dashboard.sdk.PublicationColumn
import com.quameren.dashboard.sdk.PublicationColumnType
import com.quameren.dashboard.sdk.PublicationDataset
import com.quameren.dashboard.sdk.PublicationRoute
import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.RenderMetadata
import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.DatastoreException
import com.quameren.desktop.datastore.ErrorCode
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.QueryLimits
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.mcp.IpekMcpDashboardService
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Properties
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.html.FlowContent
import kotlinx.html.div
import kotlinx.html.h2
import kotlinx.html.p
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.jsoup.Jsoup

/** Preparing a dashboard publication up to the point where the bundle is written. */
class DashboardPublicationTest {
    private val projectDir: File = Files.createTempDirectory("ipek-dashboard-publication").toFile()
    private val store = ProjectDbStore()
    private val worker = RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders")

    @AfterTest
    fun cleanUp() {
        projectDir.deleteRecursively()
    }

    private fun seedOrders() = runBlocking {
        store.runMigrations(projectDir, worker, listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")))
        store.executeBatch(projectDir, worker, "INSERT INTO orders(status) VALUES (?)", listOf(listOf("open"), listOf("done")))
    }

    private val columns = listOf(
        PublicationColumn("id", PublicationColumnType.INTEGER),
        PublicationColumn("status", PublicationColumnType.TEXT),
    )

    /** A data dashboard whose data() is given by [data]. */
    private class DataView(private val data: (DataContext) -> DashboardData) : DashboardView() {
        override fun data(ctx: DataContext): DashboardData = data.invoke(ctx)
    }

    private fun manifest(publication: DashboardPublicationDeclaration, model: String? = "data") = DashboardTrustedManifest(
        dashboardId = "sales",
        entryClass = "Dashboard",
        sourceHash = "source",
        jarHash = "jar",
        artifactHash = "a".repeat(64),
        capabilityHash = "capabilities",
        dependencies = emptyList(),
        pages = listOf("overview"),
        runsWorkflows = emptyList(),
        networkHosts = emptyList(),
        datastoreWrite = false,
        parameters = emptyList(),
        builtAt = 0L,
        publication = publication,
        model = model,
        runtimeContract = 2,
    )

    private fun publish(view: DashboardView) = runBlocking {
        DashboardPublisher().publish(
            DashboardHostConfig(
                directory = projectDir,
                name = "sales",
                manifest = manifest(DashboardPublicationDeclaration()),
                viewFactory = { view },
                desktopBridge = store,
                assetStore = DashboardAvailability.Available(listOf("token-s3cret")),
                outputDirectory = File(projectDir, "candidates"),
            ),
        )
    }

    @Test
    fun `a data dashboard's publication is refused while anything data() returns cannot ship`() {
        seedOrders()
        val orders = { ctx: DataContext ->
            PublicationDataset("orders", "Orders", idColumn = "id", columns = columns, rows = ctx.query("SELECT id, status FROM orders").records())
        }

        val leaking = assertFailsWith<DashboardRuntimeException> {
            publish(DataView { ctx ->
                DashboardData(
                    listOf(orders(ctx), PublicationDataset("leak", "Leak", idColumn = "id", columns = columns, rows = listOf(mapOf("id" to 1L, "status" to "token-s3cret")))),
                    dataAsOf = Instant.parse("2026-01-01T00:00:00Z"),
                )
            })
        }
        assertTrue(leaking.message!!.startsWith("Dataset 'leak' is unavailable"), leaking.message)

        val undated = assertFailsWith<DashboardRuntimeException> {
            publish(DataView { ctx -> DashboardData(listOf(orders(ctx)), dataAsOf = null) })
        }
        assertTrue("does not report when its data is from" in undated.message!!, undated.message)

        // Run history is Ipek's operational data: it ships only when the declaration includes it.
        val history = assertFailsWith<DashboardRuntimeException> {
            publish(DataView { ctx -> DashboardData(listOf(orders(ctx)), dataAsOf = Instant.now()).also { ctx.recentRuns() } })
        }
        assertEquals("Run and automation history is not available to this dashboard.", history.message)
        assertTrue(File(projectDir, "candidates").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun `refreshing the operational projection puts the project's runs where only an operational snapshot reads them`() = runBlocking {
        val runDir = File(projectDir, "workflows/wf-orders/run_1").apply { mkdirs() }
        WorkflowRunStore().createRun(Workflow(id = "wf-orders", name = "Orders"), runDir, WorkerTypeRegistry())
        val loader = DashboardRunLoader("project-1", projectDir, store, { emptyList() })

        assertEquals(ProjectionReconcileResult(true, 1, 0), loader.loadSnapshot())
        // Nothing changed on disk, so the second refresh writes nothing.
        assertEquals(ProjectionReconcileResult(false, 1, 0), loader.loadSnapshot())

        val origin = RunSource2.DashboardSource("sales")
        val runs = store.withSnapshot(projectDir, origin, QueryLimits.defaults(), includeOperational = true) { snapshot ->
            snapshot.query("SELECT workflow_name, run_id, status FROM _ipek_runs", emptyList()).rows.map { row -> List(row.size) { row[it] } }
        }
        assertEquals(listOf(listOf<Any?>("Orders", "run_1", "CREATED")), runs)
        assertTrue(store.checkRunAvailable(projectDir, "wf-orders"))

        val withoutOperational = assertFailsWith<DatastoreException> {
            store.withSnapshot(projectDir, origin, QueryLimits.defaults(), includeOperational = false) { snapshot ->
                snapshot.query("SELECT run_id FROM _ipek_runs", emptyList())
            }
        }
        assertEquals(ErrorCode.RESERVED_OBJECT, withoutOperational.code)
        // Including operational data opens the projection only, not Ipek's other tables.
        val journal = assertFailsWith<DatastoreException> {
            store.withSnapshot(projectDir, origin, QueryLimits.defaults(), includeOperational = true) { snapshot ->
                snapshot.query("SELECT * FROM _ipek_journal", emptyList())
            }
        }
        assertEquals(ErrorCode.RESERVED_OBJECT, journal.code)
    }

    @Test
    fun `a publication route plan refuses routes to undeclared pages and paths declared twice`() {
        val declaration = DashboardPublicationDeclaration(entryPage = "overview", staticPages = listOf("orders"))
        val plan = PublicationBuilder.build(
            declaration,
            listOf("overview", "orders", "order"),
            listOf(PublicationRoute("orders/1", DashboardRouteState("order", mapOf("id" to listOf("1"))))),
        )
        assertEquals("index.html", plan.entryRoute.outputPath)
        assertEquals(3, plan.routes.size)

        val undeclared = assertFailsWith<IllegalArgumentException> {
            PublicationBuilder.build(declaration, listOf("overview", "orders"), listOf(PublicationRoute("x/1", DashboardRouteState("order"))))
        }
        assertEquals("Publication route 'x/1' targets undeclared page 'order'.", undeclared.message)
        val twice = assertFailsWith<IllegalArgumentException> {
            PublicationBuilder.build(
                declaration,
                listOf("overview", "orders", "order"),
                listOf(
                    PublicationRoute("orders/1", DashboardRouteState("order", mapOf("id" to listOf("1")))),
                    PublicationRoute("orders/1", DashboardRouteState("order", mapOf("id" to listOf("2")))),
                ),
            )
        }
        assertEquals("Publication route path 'orders/1/index.html' is declared twice (paths are case-insensitive).", twice.message)
    }

    @Test
    fun `the agent prepares the active page dashboard's publication, and hosting asks a human to sign in first`() = runBlocking<Unit> {
        val manager = ProjectDatabaseManager()
        try {
            val settings = SettingsPreferenceStore(PropertiesSettings(Properties()))
            val repository = ProjectRepositoryImpl(
                preferences = settings,
                databaseManager = manager,
                projectGuardFactory = { AutoCloseable {} },
                deletionAction = {},
            )
            val project = repository.createProject("Shop", projectDir.absolutePath).getOrThrow()
            repository.openProject(project.id)
            val root = File(project.folderPath).canonicalFile
            store.runMigrations(root, worker, listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")))
            store.executeBatch(root, worker, "INSERT INTO orders(status) VALUES (?)", listOf(listOf("open"), listOf("done")))
            val dashboardId = DashboardCatalogStore(root).createDashboard("Orders").id
            val artifactHash = activatePageDashboard(DashboardStore(project.id, root, settings, dashboardId))
            val service = IpekMcpDashboardService(repository, settings, store, publicationAppDataDir = File(projectDir, "app-data"))

            val prepared = service.callTool(
                "prepare_dashboard_publication",
                buildJsonObject {
                    put("dashboardId", dashboardId)
                    put("confirmPrepare", true)
                    put("expectedArtifactHash", artifactHash)
                },
            )!!
            assertTrue(!prepared.isError, prepared.text)
            val candidate = prepared.structuredContent.jsonObject.getValue("candidate").jsonObject
            assertEquals(listOf("index.html"), candidate.getValue("routes").jsonArray.map { it.jsonPrimitive.content })
            assertTrue(candidate.getValue("matchesActiveArtifact").jsonPrimitive.boolean)
            // The candidate is a checked bundle on disk: the page drawn from the Project DB, the
            // stylesheet, fonts and runtime script, all listed in its manifest.
            val written = PublicationCandidateStore(project.id, dashboardId, File(projectDir, "app-data")).findLatestCandidate()!!
            assertEquals(candidate.getValue("publicationId").jsonPrimitive.content, written.manifest.publicationId)
            val page = Jsoup.parse(File(written.siteDirectory, "index.html"), "UTF-8")
            assertEquals("2 orders", page.selectFirst("p.dim")!!.text())
            assertEquals("noindex,nofollow", page.selectFirst("meta[name=robots]")!!.attr("content"))
            val paths = written.manifest.files.map { it.path }
            assertTrue("assets/fonts/IBMPlexSans-Regular.ttf" in paths && written.summary.runtimeAssetPath in paths, paths.toString())

            // A changed active artifact is refused rather than prepared under the reviewed hash.
            val stale = service.callTool(
                "prepare_dashboard_publication",
                buildJsonObject {
                    put("dashboardId", dashboardId)
                    put("confirmPrepare", true)
                    put("expectedArtifactHash", "0".repeat(64))
                },
            )!!
            assertTrue(stale.isError)

            // Hosting is the stand-in: listing destinations and publishing both ask for the human sign-in.
            val destinations = service.callTool("list_hosted_dashboard_destinations", JsonObject(emptyMap()))!!
            val published = service.callTool("publish_dashboard_to_ipek", buildJsonObject { put("confirmPublish", true) })!!
            for (result in listOf(destinations, published)) {
                val content = result.structuredContent.jsonObject
                assertEquals("publisher_sign_in_required", content.getValue("errorCode").jsonPrimitive.content)
                assertTrue(content.getValue("humanActionRequired").jsonPrimitive.boolean)
            }
        } finally {
            manager.closeAll()
        }
    }

    /** Records [PublishedOrdersView] as the dashboard's trusted build, activates it and returns its artifact hash. */
    private fun activatePageDashboard(dashboard: DashboardStore): String {
        val jar = File(projectDir, "dashboard.jar")
        val prefix = PublishedOrdersView::class.java.name.replace('.', '/')
        val classes = File(PublishedOrdersView::class.java.protectionDomain.codeSource.location.toURI())
        JarOutputStream(jar.outputStream()).use { out ->
            classes.walkTopDown().filter { it.isFile && it.relativeTo(classes).invariantSeparatorsPath.startsWith(prefix) }.forEach { file ->
                out.putNextEntry(JarEntry(file.relativeTo(classes).invariantSeparatorsPath))
                out.write(file.readBytes())
                out.closeEntry()
            }
        }
        val unsigned = manifest(DashboardPublicationDeclaration(entryPage = "overview"), model = null).copy(
            dashboardId = dashboard.dashboardId,
            entryClass = PublishedOrdersView::class.java.name,
            jarHash = DashboardStore.jarHashOf(jar.readBytes()),
        )
        val trusted = unsigned.copy(artifactHash = DashboardStore.expectedArtifactHash(unsigned))
        dashboard.record(jar, trusted, emptyMap())
        dashboard.finishedManifest()
        return trusted.artifactHash
    }
}

/** A page dashboard with one page that counts the orders in the Project DB; loaded from a jar as a build would be. */
class PublishedOrdersView : DashboardView() {
    override fun FlowContent.render(ctx: RenderContext, state: ViewState): RenderMetadata {
        val orders = ctx.query("SELECT id, status FROM orders ORDER BY id")
        div("panel") {
            h2("title") { +"Orders" }
            p("dim") { +"${orders.rowCount} orders" }
        }
        return ctx.dataAsOf(Instant.parse("2026-01-01T00:00:00Z"))
    }
}
