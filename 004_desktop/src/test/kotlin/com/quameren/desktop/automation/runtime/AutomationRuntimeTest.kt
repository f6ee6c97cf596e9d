package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.registerReportWriter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.AutomationPolicy
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.GreetingWriterWorker
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.Properties
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AutomationRuntimeTest {
    private val dir: File = Files.createTempDirectory("ipek-automation-runtime").toFile()
    private val projectRoot = File(dir, "project").apply { mkdirs() }
    private var now = Instant.parse("2026-06-01T08:00:00Z").toEpochMilli()
    private val clock = { now }
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val databases = ProjectDatabaseManager()
    private val device = AppWindowManager(File(dir, "automation.db"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val coordinator = WorkflowRunCoordinator(
        databaseManager = databases,
        planner = workerTypes,
        workerLeases = WorkerRuntimeManager(executors),
        executor = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors),
    )
    private val scheduler = AutomationScheduler(AutomationPolicy(device, clock), workerTypes, clock = clock)
    private val runtime = AutomationRuntime(device, databases, coordinator, listener = scheduler, clock = clock, scope = scope)

    private val workflow = Workflow(
        id = "wf-greeting",
        name = "Greeting",
        workers = listOf(WorkerInstance(id = "writer", workerTypeId = "com.example.writer", config = WorkerConfig("writer-out"))),
    )

    init {
        val schema = workerTypes.registerReportWriter()
        executors.register(
            "com.example.writer",
            WorkerPluginExecutorAdapter("com.example.writer", "com.example.writer", GreetingWriterWorker::class.java, schema, PropertiesSettings(Properties())),
        )
    }

    @AfterTest
    fun close() {
        scope.cancel()
        coordinator.close()
        databases.closeAll()
        device.close()
        dir.deleteRecursively()
    }

    private fun onceAt(localTime: String) =
        WorkflowScheduleDefinition("UTC", ScheduleRulesDocument(rules = listOf(OnceScheduleRule("once", "2026-06-01", localTime))))

    private fun occurrences(scheduleId: String): List<StoredAutomationOccurrence> =
        databases.acquire("p1", projectRoot).use { lease ->
            AutomationScheduleStore(lease, clockMillis = clock).listOccurrencesPage(scheduleId, Long.MAX_VALUE, 10)
        }

    private suspend fun scheduleOnce(localTime: String) = databases.acquire("p1", projectRoot).use { lease ->
        lease.workflowRepository.saveWorkflow(workflow)
        scheduler.saveAutomation(
            lease,
            "Project",
            UpsertAutomationScheduleCommand(
                workflowId = workflow.id,
                scheduleName = "Morning greeting",
                definition = onceAt(localTime),
                targetState = AutomationControlState.ACTIVE,
                expectedRevision = 0,
                operationId = "op-1",
                actorType = ActorType.USER,
            ),
        ).schedule
    }

    @Test
    fun `an occurrence that fell due while the computer slept is MISSED without catch-up and starts no run`() = runBlocking {
        val schedule = scheduleOnce("08:05")

        // The first pass after start comes long after the planned time.
        now = Instant.parse("2026-06-01T09:00:00Z").toEpochMilli()
        runtime.reconcile()

        val occurrence = occurrences(schedule.id).single()
        assertEquals(OccurrenceState.MISSED, occurrence.status)
        assertEquals(null, occurrence.runId)
        assertTrue(!File(projectRoot, "runs").exists() || File(projectRoot, "runs").listFiles().isNullOrEmpty())
    }

    @Test
    fun `a due occurrence fires a scheduled run through the coordinator and finishes SUCCEEDED`() = runBlocking {
        val schedule = databases.acquire("p1", projectRoot).use { lease ->
            lease.workflowRepository.saveWorkflow(workflow)
            scheduler.saveAutomation(
                lease,
                "Project",
                UpsertAutomationScheduleCommand(
                    workflowId = workflow.id,
                    scheduleName = "Morning greeting",
                    definition = onceAt("08:05"),
                    targetState = AutomationControlState.ACTIVE,
                    expectedRevision = 0,
                    operationId = "op-1",
                    actorType = ActorType.USER,
                ),
            ).schedule
        }
        assertEquals(Instant.parse("2026-06-01T08:05:00Z").toEpochMilli(), device.store().nextDueAt())

        // Before the planned time nothing is due. The passes stay within the runtime's polling
        // interval, so the second one is an ordinary wake and not a return from sleep.
        now = Instant.parse("2026-06-01T08:04:50Z").toEpochMilli()
        runtime.reconcile()
        assertTrue(occurrences(schedule.id).isEmpty())

        now = Instant.parse("2026-06-01T08:05:10Z").toEpochMilli()
        runtime.reconcile()

        val finished = withTimeout(60_000) {
            var current = occurrences(schedule.id)
            while (current.singleOrNull()?.status?.isTerminal != true) {
                delay(50)
                current = occurrences(schedule.id)
            }
            current.single()
        }
        assertEquals(OccurrenceState.SUCCEEDED, finished.status, finished.reasonCode)
        val runDir = File(projectRoot, requireNotNull(finished.runRelativePath))
        assertEquals("hello from the first worker", File(runDir, "writer-out/greeting.txt").readText())
        // A once-only schedule has nothing left to plan after its occurrence.
        assertEquals(null, device.store().nextDueAt())
    }
}
