package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.redaction.DocumentSnapshot
import com.quameren.desktop.redaction.ProjectPlanRepository
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.redaction.ReadOnlyToolRunner
import com.quameren.desktop.ui.components.AiClient
import com.quameren.desktop.ui.screens.overview.connectPrompt
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Enabling the AI connection starts the endpoint, and the copied config carries the live token. */
class IpekMcpControllerTest {
    private class MemoryPlanRepository : ProjectPlanRepository {
        override suspend fun read(key: String): DocumentSnapshot? = null
        override suspend fun write(key: String, markdown: String) = Unit
        override suspend fun delete(key: String) = Unit
    }

    private val settings = IpekMcpSettingsStore(MapPreferenceStore())
    private val controller = IpekMcpController(
        settingsStore = settings,
        protocolHandler = IpekMcpProtocolHandler(
            contextService = IpekMcpContextService(ReadOnlyToolRunner(emptyList()), ProjectPlanStore(MemoryPlanRepository(), NoopAnalytics, null)),
        ),
    )
    private val client = HttpClient.newHttpClient()

    @AfterTest
    fun stop() = controller.stop()

    private fun ping(port: Int, token: String, url: String = "http://127.0.0.1:$port/mcp"): Int =
        client.send(
            HttpRequest.newBuilder(URI(url))
                .header("Authorization", "Bearer $token")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("""{"jsonrpc":"2.0","id":1,"method":"ping"}"""))
                .build(),
            HttpResponse.BodyHandlers.ofString(),
        ).statusCode()

    @Test
    fun `enable starts the endpoint and a regenerated token replaces the old one`() {
        controller.enable()
        val state = controller.state.value
        assertTrue(state.running, state.toString())
        val port = assertNotNull(state.port)
        val token = assertNotNull(controller.currentBearerToken())
        assertTrue(assertNotNull(controller.currentClaudeCodeConfig()).contains(token))
        assertEquals(200, ping(port, token))

        controller.regenerateToken()
        val newToken = assertNotNull(controller.currentBearerToken())
        assertNotEquals(token, newToken)
        assertEquals(401, ping(port, token))
        assertEquals(200, ping(port, newToken))

        controller.disable()
        assertFalse(controller.state.value.running)
    }

    @Test
    fun `the Overview's connect step turns the connection on and its prompt's url and token reach the server`() {
        val prompt = assertNotNull(connectPrompt(controller, AiClient.CLAUDE_CODE, null))
        assertTrue(controller.state.value.running)
        val url = Regex("\"url\": \"([^\"]+)\"").find(prompt)!!.groupValues[1]
        val token = Regex("Bearer ([\\w-]+)").find(prompt)!!.groupValues[1]
        assertEquals(200, ping(0, token, url))
    }
}
