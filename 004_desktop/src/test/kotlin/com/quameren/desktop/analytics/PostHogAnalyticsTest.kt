package com.quameren.desktop.analytics

import com.quameren.desktop.domain.preferences.PreferenceStore
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Events go to a loopback receiver; only a configured token lets anything leave. */
class PostHogAnalyticsTest {
    private val appData: File = Files.createTempDirectory("ipek-analytics").toFile()
    private val received = CopyOnWriteArrayList<String>()
    private val receiver = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/capture/") { exchange ->
            received += exchange.requestBody.readAllBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    private val endpoint = "http://127.0.0.1:${receiver.address.port}/capture/"

    init {
        System.setProperty("ipek.appDataDir", appData.path)
    }

    @AfterTest
    fun tearDown() {
        receiver.stop(0)
        appData.deleteRecursively()
    }

    private class MemoryStore : PreferenceStore {
        val values = mutableMapOf<String, String>()
        override fun getString(key: String, default: String) = values[key] ?: default
        override fun putString(key: String, value: String) { values[key] = value }
        override fun getStringOrNull(key: String) = values[key]
        override fun getInt(key: String, default: Int) = values[key]?.toInt() ?: default
        override fun putInt(key: String, value: Int) { values[key] = value.toString() }
        override fun getBoolean(key: String, default: Boolean) = values[key]?.toBoolean() ?: default
        override fun putBoolean(key: String, value: Boolean) { values[key] = value.toString() }
        override fun contains(key: String) = key in values
        override fun remove(key: String) { values.remove(key) }
        override fun clear() = values.clear()
    }

    @Test
    fun `with a token events reach the receiver, without one nothing is sent`() = runBlocking {
        val store = MemoryStore()
        val tracker = PostHogAnalytics(store, PostHogAnalyticsConfig("phc_test", endpoint, "1.0.0", "test", false))
        tracker.track(AnalyticsEvent.PROJECT_CREATED, mapOf(AnalyticsKey.PROJECT_ID to "p1", "path" to System.getProperty("user.home") + "/x"))
        tracker.flush()
        tracker.shutdown()

        val event = received.map { Json.parseToJsonElement(it).jsonObject }.single { it["event"]?.jsonPrimitive?.content == "project_created" }
        assertEquals("phc_test", event["api_key"]?.jsonPrimitive?.content)
        assertEquals(store.values["analytics.install_id"], event["distinct_id"]?.jsonPrimitive?.content)
        val properties = event["properties"]!!.jsonObject
        assertEquals("p1", properties["project_id"]?.jsonPrimitive?.content)
        assertEquals("~/x", properties["path"]?.jsonPrimitive?.content)

        received.clear()
        val silent = PostHogAnalytics(MemoryStore(), PostHogAnalyticsConfig(null, endpoint, "1.0.0", "test", false))
        silent.track(AnalyticsEvent.PROJECT_CREATED)
        silent.captureException(IllegalStateException("boom"))
        silent.flush()
        silent.shutdown()
        assertTrue(received.isEmpty())
    }

    @Test
    fun `an exception is reported with its cause chain and a leftover session marker counts as a crash`() = runBlocking {
        val store = MemoryStore()
        val first = PostHogAnalytics(store, PostHogAnalyticsConfig("phc_test", endpoint, "1.0.0", "crash", false))
        first.captureException(RuntimeException("outer", IllegalArgumentException("inner")), fingerprint = " fp ")
        first.flush()
        // No shutdown: the session marker stays as after an unclean exit, with this (live) pid,
        // so it is rewritten with a pid that no longer runs.
        val marker = File(appData, "analytics/session-crash.lock")
        marker.writeText(marker.readText().replace(Regex("\"pid\":\\d+"), "\"pid\":999999999"))
        val second = PostHogAnalytics(store, PostHogAnalyticsConfig("phc_test", endpoint, "1.0.0", "crash", false))
        second.flush()
        second.shutdown()

        val events = received.map { Json.parseToJsonElement(it).jsonObject }
        val exception = events.single { it["event"]?.jsonPrimitive?.content == "\$exception" }["properties"]!!.jsonObject
        assertEquals("fp", exception["\$exception_fingerprint"]?.jsonPrimitive?.content)
        assertEquals(2, (exception["\$exception_list"] as kotlinx.serialization.json.JsonArray).size)
        assertTrue(events.any { it["event"]?.jsonPrimitive?.content == "crash_detected" })
    }
}
