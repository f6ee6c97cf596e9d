package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** Job 17: the builder's feedback dialog sends one feedback_submitted event. */
class WorkflowManagerFeedbackTest {
    private val events = mutableListOf<Pair<AnalyticsEvent, Map<String, Any?>>>()
    private val tracker = object : AnalyticsTracker {
        override fun capture(event: AnalyticsEvent, properties: Map<String, Any?>) {
            events += event to properties
        }

        override fun captureException(throwable: Throwable, properties: Map<String, Any?>, event: AnalyticsEvent?, handled: Boolean, fingerprint: String?) = Unit

        override suspend fun flush() = Unit

        override fun shutdown() = Unit
    }
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val databases = ProjectDatabaseManager()
    private val runner = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors)
    private val coordinator = WorkflowRunCoordinator(databases, workerTypes, WorkerRuntimeManager(executors), runner)
    private val viewModel = WorkflowManagerViewModel(
        workflowUseCase = runner,
        pluginManager = WorkerPluginManager(workerTypes, executors, WorkerPluginSchemaExtractor(), PropertiesSettings(Properties())),
        analytics = tracker,
        databaseManager = databases,
        workflowStore2 = coordinator,
        workerTypeRegistry = workerTypes,
    )

    @AfterTest
    fun close() {
        coordinator.close()
        databases.closeAll()
    }

    @Test
    fun `feedback is sent trimmed with its contact, a blank contact is left out and blank feedback sends nothing`() {
        viewModel.submitFeedback("  The canvas is great  ", "  me@example.com ")
        viewModel.submitFeedback("Runs are slow", "   ")
        viewModel.submitFeedback("   ", "me@example.com")

        assertEquals(
            listOf(
                AnalyticsEvent.FEEDBACK_SUBMITTED to mapOf(
                    "feedback_text" to "The canvas is great",
                    "screen" to "workflow_manager",
                    "feedback_contact" to "me@example.com",
                ),
                AnalyticsEvent.FEEDBACK_SUBMITTED to mapOf("feedback_text" to "Runs are slow", "screen" to "workflow_manager"),
            ),
            events.filter { it.first == AnalyticsEvent.FEEDBACK_SUBMITTED },
        )
    }
}
