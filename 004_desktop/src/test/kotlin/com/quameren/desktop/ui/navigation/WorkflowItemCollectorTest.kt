package com.quameren.desktop.ui.navigation

import com.quameren.desktop.dashboard.RunHealthSession
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunSnapshot
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import com.quameren.desktop.domain.usecases.builder.RunRequest
import kotlinx.coroutines.runBlocking
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.jvm.internal.Ref
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The Dashboard route's "new Run since render" mark, fed by the run coordinator's states. */
class WorkflowItemCollectorTest {
    private val runHealth = RunHealthSession("ipek-run-dot")
    private val projectRoot = runHealth.projectRoot
    private val session = runHealth.session

    @AfterTest
    fun close() {
        runHealth.close()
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
