package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionResult
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.mcp.IpekMcpDashboardService
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.russhwolf.settings.PropertiesSettings
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Properties
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Job 23 as the Dashboard tab shows it: a built candidate stays hidden until the agent activates its exact hash. */
class DashboardActivationTest {
    private val projectDir: File = Files.createTempDirectory("ipek-dashboard-activation").toFile()
    private val manager = ProjectDatabaseManager()
    private val device = AppWindowManager(File(projectDir, "automation.db"))
    private val reconciler = object : ProjectionReconciler {
        override suspend fun reconcileProjection(action: DashboardPreparedAction, timeoutMillis: Long?): ActionConfirmation =
            error("no action expected")

        override suspend fun reconcilePlan(plan: ActionResult.Plan, timeoutMillis: Long?): DashboardPreparedAction =
            error("no action expected")
    }

    @AfterTest
    fun cleanUp() {
        manager.closeAll()
        device.close()
        projectDir.deleteRecursively()
    }

    /** Records [PublishedOrdersView], packed as a build would pack it, as the dashboard's candidate. */
    private fun recordCandidate(dashboard: DashboardStore): String {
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
        val unsigned = DashboardTrustedManifest(
            dashboardId = dashboard.dashboardId,
            entryClass = PublishedOrdersView::class.java.name,
            sourceHash = "source",
            jarHash = DashboardStore.jarHashOf(jar.readBytes()),
            artifactHash = "",
            capabilityHash = "capabilities",
            dependencies = emptyList(),
            pages = listOf("overview"),
            runsWorkflows = emptyList(),
            networkHosts = emptyList(),
            datastoreWrite = false,
            parameters = emptyList(),
            builtAt = 0L,
            publication = DashboardPublicationDeclaration(entryPage = "overview"),
            model = null,
            runtimeContract = 2,
        )
        val trusted = unsigned.copy(artifactHash = DashboardStore.expectedArtifactHash(unsigned))
        dashboard.record(jar, trusted, emptyMap())
        return trusted.artifactHash
    }

    private fun overview(session: DashboardSession): String {
        val server = assertNotNull(session.state.value.server, session.state.value.error)
        return HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(server.buildUrl() + "view/overview")).GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        ).body()
    }

    @Test
    fun `the open dashboard shows the activated candidate on its next request`() = runBlocking<Unit> {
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
        val projectDb = ProjectDbStore()
        val worker = RunSource2.WorkerSource("wf", "run", "node", "orders-worker", "acme.orders")
        projectDb.runMigrations(root, worker, listOf(DatastoreMigration(1, "orders", "CREATE TABLE orders(id INTEGER PRIMARY KEY, status TEXT)")))
        projectDb.executeBatch(root, worker, "INSERT INTO orders(status) VALUES (?)", listOf(listOf("open"), listOf("done")))
        val dashboardId = DashboardStore2(root).createDashboard("Orders").id
        val session = DashboardSession(
            projectId = project.id,
            dataDirectory = root,
            dashboardId = dashboardId,
            projectDbStore = projectDb,
            automationStore = AutomationStore(device),
            projectionReconciler = reconciler,
            settingsRepository = settings,
            lastGoodFile = projectDir,
        )
        try {
            session.startServer()
            assertTrue("built and activated" in overview(session))

            val artifactHash = recordCandidate(DashboardStore(project.id, root, settings, dashboardId))
            assertFalse("2 orders" in overview(session), "a candidate is not shown before activation")

            val service = IpekMcpDashboardService(repository, settings, projectDb, publicationAppDataDir = File(projectDir, "app-data"))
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
            assertTrue("2 orders" in overview(session))
        } finally {
            session.close()
        }
    }
}
