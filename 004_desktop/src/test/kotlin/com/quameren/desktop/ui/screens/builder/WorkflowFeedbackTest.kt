package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.analytics.PostHogAnalytics
import com.quameren.desktop.analytics.PostHogAnalyticsConfig
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.mcp.MapPreferenceStore
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.russhwolf.settings.PropertiesSettings
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Feedback from the workflow manager reaches the analytics receiver (a loopback stand-in for PostHog). */
class WorkflowFeedbackTest {
    private val appData: File = Files.createTempDirectory("ipek-feedback").toFile()
    private val received = CopyOnWriteArrayList<String>()
    private val receiver = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/capture/") { exchange ->
            received += exchange.requestBody.readAllBytes().decodeToString()
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        start()
    }
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val databases = ProjectDatabaseManager()
    private val runner = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors)
    private val coordinator = WorkflowRunCoordinator(
        databaseManager = databases,
        planner = workerTypes,
        workerLeases = WorkerRuntimeManager(executors),
        executor = runner,
    )

    init {
        System.setProperty("ipek.appDataDir", appData.path)
    }

    private val analytics = PostHogAnalytics(
        MapPreferenceStore(),
        PostHogAnalyticsConfig("phc_test", "http://127.0.0.1:${receiver.address.port}/capture/", "1.0.0", "test", false),
    )
    private val viewModel = WorkflowManagerViewModel(
        workflowUseCase = runner,
        pluginManager = WorkerPluginManager(workerTypes, executors, WorkerPluginSchemaExtractor(), PropertiesSettings(Properties())),
        analytics = analytics,
        databaseManager = databases,
        workflowStore2 = coordinator,
        workerTypeRegistry = workerTypes,
    )

    @AfterTest
    fun tearDown() {
        analytics.shutdown()
        coordinator.close()
        databases.closeAll()
        receiver.stop(0)
        appData.deleteRecursively()
    }

    private fun feedbackEvents(): List<JsonObject> = received
        .map { Json.parseToJsonElement(it).jsonObject }
        .filter { it["event"]?.jsonPrimitive?.content == "feedback_submitted" }
        .map { it["properties"]!!.jsonObject }

    @Test
    fun `submitted feedback is sent with its trimmed text and contact, blank feedback and a blank contact are not`() = runBlocking {
        viewModel.submitFeedback("  The canvas zoom jumps after a run.  ", " reviewer@example.org ")
        viewModel.submitFeedback("   ", "someone@example.org")
        viewModel.submitFeedback("Second note", "  ")
        analytics.flush()

        val events = feedbackEvents()
        assertEquals(2, events.size)
        val first = events.single { it["feedback_text"]?.jsonPrimitive?.content == "The canvas zoom jumps after a run." }
        assertEquals("reviewer@example.org", first["feedback_contact"]?.jsonPrimitive?.content)
        assertEquals("workflow_manager", first["screen"]?.jsonPrimitive?.content)
        val second = events.single { it["feedback_text"]?.jsonPrimitive?.content == "Second note" }
        assertFalse("feedback_contact" in second)
    }
}
