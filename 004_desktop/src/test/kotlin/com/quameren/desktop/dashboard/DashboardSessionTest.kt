package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionResult
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.datastore.ProjectDbStore
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** A project's built-in Run health dashboard opened in a session and served by its render server (jobs 20/21). */
class DashboardSessionTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-dashboard-session").toFile()
    private val device = AppWindowManager(File(projectRoot, "automation.db"))
    private val reconciler = object : ProjectionReconciler {
        override suspend fun reconcileProjection(action: DashboardPreparedAction, timeoutMillis: Long?): ActionConfirmation =
            error("no action expected")

        override suspend fun reconcilePlan(plan: ActionResult.Plan, timeoutMillis: Long?): DashboardPreparedAction =
            error("no action expected")
    }
    private val session = DashboardSession(
        projectId = "p1",
        dataDirectory = projectRoot,
        dashboardId = "run-health",
        projectDbStore = ProjectDbStore(),
        automationStore = AutomationStore(device),
        projectionReconciler = reconciler,
        lastGoodFile = projectRoot,
    )

    @AfterTest
    fun close() {
        session.close()
        device.close()
        projectRoot.deleteRecursively()
    }

    @Test
    fun `run health page is served by the session's render server`() = runBlocking {
        session.startServer()
        val server = assertNotNull(session.state.value.server, session.state.value.error)
        val response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(server.buildUrl() + "view/overview")).GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(200, response.statusCode(), response.body())
        assertTrue("Run health" in response.body(), response.body())
        assertEquals(FreshnessSource.FRESH, session.state.value.renderSource)
    }
}
