package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.redaction.DocumentSnapshot
import com.quameren.desktop.redaction.ProjectPlanRepository
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.redaction.ReadOnlyToolRunner
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The /mcp endpoint on loopback — initialize, tools/list and tools/call with the token. */
class IpekMcpServerTest {
    private class MemoryPlanRepository : ProjectPlanRepository {
        private val documents = mutableMapOf<String, DocumentSnapshot>()
        override suspend fun read(key: String): DocumentSnapshot? = documents[key]
        override suspend fun write(key: String, markdown: String) { documents[key] = DocumentSnapshot(markdown, 1L) }
        override suspend fun delete(key: String) { documents.remove(key) }
    }

    private val port = ServerSocket(0).use { it.localPort }
    private val token = "test-token-0123456789abcdef"
    private val server = IpekMcpServer(
        IpekMcpConfiguration(enabled = true, host = "127.0.0.1", port = port, token = token),
        IpekMcpProtocolHandler(
            contextService = IpekMcpContextService(
                toolRunner = ReadOnlyToolRunner(emptyList()),
                planStore = ProjectPlanStore(MemoryPlanRepository(), NoopAnalytics, null),
            ),
        ),
    ).also { it.start() }
    private val client = HttpClient.newHttpClient()

    @AfterTest
    fun stop() = server.stop()

    private fun post(body: String, withToken: Boolean = true, sessionId: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/mcp"))
            .header("Content-Type", "application/json")
            .header("Accept", "application/json, text/event-stream")
            .apply { if (withToken) header("Authorization", "Bearer $token") }
            .apply { sessionId?.let { header("Mcp-Session-Id", it) } }
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        return client.send(request, HttpResponse.BodyHandlers.ofString())
    }

    private fun result(response: HttpResponse<String>): JsonObject =
        Json.parseToJsonElement(response.body()).jsonObject["result"]!!.jsonObject

    @Test
    fun `a client initializes, lists the tools and calls one with its bearer token`() {
        val initialize = post("""{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18","capabilities":{},"clientInfo":{"name":"test-client","version":"1"}}}""")
        assertEquals(200, initialize.statusCode(), initialize.body())
        val sessionId = assertNotNull(initialize.headers().firstValue("Mcp-Session-Id").orElse(null))
        assertEquals("2025-06-18", result(initialize)["protocolVersion"]!!.jsonPrimitive.content)

        val tools = result(post("""{"jsonrpc":"2.0","id":2,"method":"tools/list"}""", sessionId = sessionId))["tools"]!!.jsonArray
        val names = tools.map { it.jsonObject["name"]!!.jsonPrimitive.content }
        assertTrue("get_ipek_guide" in names, names.toString())
        assertTrue("search_ipek_tools" in names, names.toString())

        val call = post(
            """{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"get_ipek_guide","arguments":{"topic":"runs"}}}""",
            sessionId = sessionId,
        )
        val text = result(call)["content"]!!.jsonArray.first().jsonObject["text"]!!.jsonPrimitive.content
        assertTrue(text.contains("run_workflow"), text)
    }

    private fun error(response: HttpResponse<String>): JsonObject =
        Json.parseToJsonElement(response.body()).jsonObject["error"]!!.jsonObject

    @Test
    fun `resources and prompts are listed and read, notifications get no reply, and ping answers`() {
        val resources = result(post("""{"jsonrpc":"2.0","id":1,"method":"resources/list"}"""))["resources"]!!.jsonArray
        val uris = resources.map { it.jsonObject["uri"]!!.jsonPrimitive.content }
        assertTrue("ipek://guide/runs" in uris, uris.toString())
        val read = result(post("""{"jsonrpc":"2.0","id":2,"method":"resources/read","params":{"uri":"ipek://guide/runs"}}"""))
        val text = read["contents"]!!.jsonArray.first().jsonObject["text"]!!.jsonPrimitive.content
        assertTrue(text.contains("run_workflow"), text)

        val prompts = result(post("""{"jsonrpc":"2.0","id":3,"method":"prompts/list"}"""))["prompts"]!!.jsonArray
        assertTrue(prompts.any { it.jsonObject["name"]!!.jsonPrimitive.content == "create_or_improve_dashboard" }, prompts.toString())
        val prompt = result(
            post("""{"jsonrpc":"2.0","id":4,"method":"prompts/get","params":{"name":"create_or_improve_dashboard","arguments":{"goal":"late orders"}}}"""),
        )
        assertTrue(prompt.toString().contains("late orders"), prompt.toString())
        val missingGoal = post("""{"jsonrpc":"2.0","id":5,"method":"prompts/get","params":{"name":"create_or_improve_dashboard","arguments":{"goal":"  "}}}""")
        assertEquals(-32602, error(missingGoal)["code"]!!.jsonPrimitive.content.toInt(), missingGoal.body())

        assertEquals(202, post("""{"jsonrpc":"2.0","method":"notifications/initialized"}""").statusCode())
        assertEquals("{}", result(post("""{"jsonrpc":"2.0","id":6,"method":"ping"}""")).toString())
        val unknown = post("""{"jsonrpc":"2.0","id":7,"method":"tools/unknown"}""")
        assertEquals(-32601, error(unknown)["code"]!!.jsonPrimitive.content.toInt(), unknown.body())
    }

    /** A raw HTTP/1.1 request, so the Host header can name another host (HttpClient sets it itself). */
    private fun rawStatus(host: String, token: String, origin: String? = null): Int {
        val body = """{"jsonrpc":"2.0","id":1,"method":"ping"}"""
        Socket("127.0.0.1", port).use { socket ->
            val request = buildString {
                append("POST /mcp HTTP/1.1\r\nHost: $host\r\nAuthorization: Bearer $token\r\n")
                origin?.let { append("Origin: $it\r\n") }
                append("Content-Type: application/json\r\nContent-Length: ${body.length}\r\nConnection: close\r\n\r\n$body")
            }
            socket.getOutputStream().write(request.toByteArray())
            val statusLine = socket.getInputStream().bufferedReader().readLine()
            return statusLine.split(' ')[1].toInt()
        }
    }

    @Test
    fun `a missing or wrong token, a foreign Host or Origin, GET and batches are refused`() {
        assertEquals(401, post("""{"jsonrpc":"2.0","id":1,"method":"ping"}""", withToken = false).statusCode())
        assertEquals(200, rawStatus("127.0.0.1:$port", token))
        assertEquals(401, rawStatus("127.0.0.1:$port", token + "x"))
        assertEquals(403, rawStatus("rebind.example:$port", token))
        assertEquals(403, rawStatus("localhost:${port + 1}", token))
        assertEquals(403, rawStatus("127.0.0.1:$port", token, origin = "http://rebind.example:$port"))

        val get = client.send(
            HttpRequest.newBuilder(URI("http://127.0.0.1:$port/mcp")).header("Authorization", "Bearer $token").GET().build(),
            HttpResponse.BodyHandlers.ofString(),
        )
        assertEquals(405, get.statusCode())

        val batch = post("""[{"jsonrpc":"2.0","id":1,"method":"ping"}]""")
        assertTrue(Json.parseToJsonElement(batch.body()).jsonObject.containsKey("error"), batch.body())
    }
}
