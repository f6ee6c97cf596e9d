package com.quameren.desktop.automation

import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AutomationSchedulerTest {
    private val dir: File = Files.createTempDirectory("ipek-scheduler").toFile()
    private var now = Instant.parse("2026-06-01T08:00:00Z").toEpochMilli()
    private val databases = ProjectDatabaseManager()
    private val device = AppWindowManager(File(dir, "automation.db"))
    private val workerTypes = WorkerTypeRegistry()
    private val scheduler = AutomationScheduler(AutomationPolicy(device) { now }, workerTypes, clock = { now })
    private val lease: ProjectDatabaseLease = databases.acquire("p1", File(dir, "project").apply { mkdirs() })
    private val workflow = reportWorkflow()
    private val daily = WorkflowScheduleDefinition("UTC", ScheduleRulesDocument(rules = listOf(DailyScheduleRule("daily", "07:15"))))

    init {
        workerTypes.registerReportWriter()
        runBlocking { lease.workflowRepository.saveWorkflow(workflow) }
    }

    @AfterTest
    fun close() {
        lease.close()
        databases.closeAll()
        device.close()
        dir.deleteRecursively()
    }

    private fun enable(expectedRevision: Long = 0, operationId: String = "op-enable") = UpsertAutomationScheduleCommand(
        workflowId = workflow.id,
        scheduleName = "Daily report",
        definition = daily,
        targetState = AutomationControlState.ACTIVE,
        expectedRevision = expectedRevision,
        operationId = operationId,
        actorType = ActorType.USER,
    )

    private fun acknowledge(preview: AutomationSchedulePreview) = SchedulePreviewAcknowledgement(
        confirmPreview = true,
        previewDigest = preview.previewDigest,
        previewBasisAt = preview.previewBasisAt,
        expectedScheduleRevision = preview.expectedScheduleRevision,
        expectedWorkflowRevision = preview.workflowRevision,
    )

    @Test
    fun `an acknowledged preview enables the schedule and registers its next run on this device until it is deleted`() = runBlocking {
        val preview = scheduler.computeSnapshot(lease, workflow.id, daily, AutomationControlState.ACTIVE)
        assertTrue(preview.hardBlockers.isEmpty(), preview.hardBlockers.toString())
        assertEquals(5, preview.nextOccurrences.size)
        val firstRun = Instant.parse("2026-06-02T07:15:00Z").toEpochMilli()
        assertEquals(firstRun, preview.nextOccurrences.first().plannedAt)

        now += 10_000
        val saved = scheduler.enableWithPreview(lease, "Project", enable(), acknowledge(preview)).schedule

        assertEquals(AutomationControlState.ACTIVE, saved.controlState)
        val registration = requireNotNull(device.store().findRegistration(lease.projectId, saved.id))
        assertEquals(workflow.id, registration.workflowId)
        assertEquals(firstRun, device.store().nextDueAt())

        // Deleting the automation takes its registration off this device again.
        scheduler.deleteAutomation(lease, workflow.id, ActorType.USER, actorClient = null)
        assertNull(device.store().findRegistration(lease.projectId, saved.id))
        assertNull(device.store().nextDueAt())
    }

    @Test
    fun `enabling is refused without a preview, with an expired one, after the schedule changed, and for a missing workflow`() = runBlocking {
        assertFailsWith<AutomationConfigException> { scheduler.enableWithPreview(lease, "Project", enable(), null) }

        val preview = scheduler.computeSnapshot(lease, workflow.id, daily, AutomationControlState.ACTIVE)
        now += 300_001
        assertFailsWith<AutomationConfigException> { scheduler.enableWithPreview(lease, "Project", enable(), acknowledge(preview)) }
        now -= 300_001

        // Saving the schedule as off needs no preview, but moves its revision past the acknowledged one.
        scheduler.enableWithPreview(lease, "Project", enable().copy(targetState = AutomationControlState.OFF, operationId = "op-off"), null)
        assertFailsWith<AutomationConfigException> {
            scheduler.enableWithPreview(lease, "Project", enable(expectedRevision = 1, operationId = "op-stale"), acknowledge(preview))
        }

        val missing = scheduler.computeSnapshot(lease, "wf-gone", daily, AutomationControlState.ACTIVE)
        assertEquals(listOf("The workflow no longer exists."), missing.hardBlockers)
        assertFailsWith<AutomationStateException> {
            scheduler.enableWithPreview(
                lease, "Project", enable().copy(workflowId = "wf-gone", operationId = "op-gone"), acknowledge(missing),
            )
        }
        assertNull(device.store().nextDueAt())
    }
}
