package com.quameren.desktop.ui.navigation

import com.quameren.dashboard.sdk.ActionResult
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.dashboard.ActionConfirmation
import com.quameren.desktop.dashboard.DashboardPreparedAction
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.ProjectionReconciler
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunSnapshot
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import com.quameren.desktop.domain.usecases.builder.RunRequest
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import kotlin.jvm.internal.Ref
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The Dashboard route's "new Run since render" mark, fed by the run coordinator's states. */
class WorkflowItemCollectorTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-run-dot").toFile()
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

    private fun run(id: String, projectId: String, status: CoordinatedRunStatus) = CoordinatedRunSnapshot(
        request = RunRequest(runRequestId = id, projectId = projectId, projectRoot = projectRoot, workflowId = "wf", source = RunSource.MANUAL_UI),
        status = status,
        runId = "run-$id",
        createdAt = 1L,
        updatedAt = 1L,
    )

    private fun renderOverview() {
        val server = assertNotNull(session.state.value.server, session.state.value.error)
        val response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI(server.buildUrl() + "view/overview")).GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(200, response.statusCode(), response.body())
    }

    @Test
    fun `a finished run of the project marks the rendered dashboard once`() = runBlocking {
        session.startServer()
        renderOverview()
        val collector = WorkflowItemCollector(Ref.ObjectRef<Set<String>>().apply { element = emptySet() }, "p1", session)

        collector.emit(listOf(run("a", "p1", CoordinatedRunStatus.RUNNING), run("b", "p2", CoordinatedRunStatus.SUCCEEDED)))
        assertFalse(session.state.value.runCompletedSinceRender, "a running run or another project's run marks nothing")

        collector.emit(listOf(run("a", "p1", CoordinatedRunStatus.FAILED)))
        assertTrue(session.state.value.runCompletedSinceRender)

        session.trackRefreshClicked()
        collector.emit(listOf(run("a", "p1", CoordinatedRunStatus.FAILED)))
        assertFalse(session.state.value.runCompletedSinceRender, "an already seen run marks nothing again")
    }

    @Test
    fun `before the first render a finished run marks nothing`() = runBlocking {
        val collector = WorkflowItemCollector(Ref.ObjectRef<Set<String>>().apply { element = emptySet() }, "p1", session)
        collector.emit(listOf(run("a", "p1", CoordinatedRunStatus.SUCCEEDED)))
        assertFalse(session.state.value.runCompletedSinceRender)
    }
}
