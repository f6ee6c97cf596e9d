package com.quameren.desktop.dashboard

import kotlinx.coroutines.runBlocking
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** A project's built-in Run health dashboard opened in a session and served by its render server. */
class DashboardSessionTest {
    private val runHealth = RunHealthSession("ipek-dashboard-session")
    private val session = runHealth.session

    @AfterTest
    fun close() {
        runHealth.close()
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
