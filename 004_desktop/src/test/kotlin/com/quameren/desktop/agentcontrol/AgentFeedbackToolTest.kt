package com.quameren.desktop.agentcontrol

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AgentFeedbackToolTest {
    private class RecordingTracker : AnalyticsTracker {
        val events = mutableListOf<Pair<AnalyticsEvent, Map<String, Any?>>>()
        override fun capture(event: AnalyticsEvent, properties: Map<String, Any?>) {
            events += event to properties
        }
        override fun captureException(
            throwable: Throwable,
            properties: Map<String, Any?>,
            event: AnalyticsEvent?,
            handled: Boolean,
            fingerprint: String?,
        ) = Unit
        override suspend fun flush() = Unit
        override fun shutdown() = Unit
    }

    private val context = IpekActorContext(surface = AgentControlChannel.EXTERNAL_MCP, clientName = "test-client")

    private fun tool(file: File, tracker: AnalyticsTracker) = AgentFeedbackTool(
        analytics = tracker,
        storageFileProvider = { file },
        clock = { 1_000L },
        idGenerator = { "feedback-1" },
        dispatcher = Dispatchers.Unconfined,
    )

    @Test
    fun `report_agent_feedback stores a redacted record and sends the submitted event`() = runTest {
        val file = Files.createTempDirectory("feedback").resolve("analytics/agent-feedback.jsonl").toFile()
        val tracker = RecordingTracker()
        val secret = "sk-ant-" + "a".repeat(24)
        val result = tool(file, tracker).callTool(
            "report_agent_feedback",
            buildJsonObject {
                put("category", "missing_capability")
                put("severity", "major")
                put("summary", "No tool reads the run log; token $secret was needed")
                put("blocked", true)
                putJsonArray("relatedTools") { add(" get_run_status "); add("get_run_status") }
            },
            context,
        )!!

        assertFalse(result.isError)
        assertEquals("feedback-1", result.structuredContent.jsonObject["feedbackId"]!!.jsonPrimitive.content)
        val stored = Json.parseToJsonElement(file.readLines().single()).jsonObject
        val summary = stored["summary"]!!.jsonPrimitive.content
        assertFalse(secret in summary)
        assertTrue("[REDACTED]" in summary)
        assertTrue(stored["blocked"]!!.jsonPrimitive.boolean)
        assertEquals("""["get_run_status"]""", stored["relatedTools"].toString())
        assertEquals(AnalyticsEvent.AGENT_FEEDBACK_SUBMITTED, tracker.events.single().first)
    }

    @Test
    fun `invalid reports are refused before anything is stored, and other tool names are not handled`() = runTest {
        val file = Files.createTempDirectory("feedback").resolve("agent-feedback.jsonl").toFile()
        val tracker = RecordingTracker()
        val feedback = tool(file, tracker)
        val base = buildJsonObject {
            put("category", "missing_capability")
            put("severity", "minor")
            put("summary", "Something")
        }

        val badCategory = feedback.callTool("report_agent_feedback", JsonObject(base + ("category" to Json.parseToJsonElement("\"nope\""))), context)!!
        val tooManyTools = feedback.callTool(
            "report_agent_feedback",
            JsonObject(base + ("relatedTools" to Json.parseToJsonElement((1..9).joinToString(",", "[", "]") { "\"t$it\"" }))),
            context,
        )!!
        val badToolName = feedback.callTool(
            "report_agent_feedback",
            JsonObject(base + ("relatedTools" to Json.parseToJsonElement("[\"rm -rf\"]"))),
            context,
        )!!

        listOf(badCategory, tooManyTools, badToolName).forEach { result ->
            assertTrue(result.isError)
            assertEquals("invalid_feedback", result.structuredContent.jsonObject["errorCode"]!!.jsonPrimitive.content)
        }
        assertNull(feedback.callTool("get_run_status", base, context))
        assertFalse(file.exists())
        assertTrue(tracker.events.isEmpty())
    }
}
