package com.quameren.desktop.automation

import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AutomationClientTest {
    private val dir: File = Files.createTempDirectory("ipek-automation-client").toFile()
    private val manager = AppWindowManager(File(dir, "automation.db"))
    private var now = 1_000_000L
    private val client = AutomationClient(manager) { now }
    private val shown = mutableListOf<AutomationAttentionNotification>()

    @AfterTest
    fun tearDown() {
        manager.close()
        dir.deleteRecursively()
    }

    private fun registration(policy: ScheduleNotificationPolicy = ScheduleNotificationPolicy()) =
        DeviceAutomationRegistration(
            projectId = "p1", scheduleId = "s1", workflowId = "w1", projectName = "Project",
            workflowName = "Daily digest", scheduleName = "Mornings", projectLocation = "/p1",
            scheduleRevision = 1, rulesDigest = "d",
            definition = WorkflowScheduleDefinition(
                "UTC",
                ScheduleRulesDocument(rules = listOf(DailyScheduleRule("d", "07:00"))),
                notificationPolicy = policy,
            ),
            controlState = AutomationControlState.ACTIVE, healthState = "ATTENTION", healthReasonCode = null,
            nextPlannedAt = null, operationId = "op", synchronizedAt = 0, refreshedAt = 0,
        )

    @Test
    fun `an attention reason is shown once an hour and repeats in between are counted`() {
        client.setAttentionHandler { shown += it; true }

        assertTrue(client.recordAttention(registration(), "PROJECT_UNAVAILABLE"))
        now += 10 * 60_000L
        assertFalse(client.reportFailure(registration(), "PROJECT_UNAVAILABLE"))
        // Another reason of the same schedule is its own notification.
        assertTrue(client.reportOutcome(registration(), "FAILED"))
        now += 60 * 60_000L
        assertTrue(client.recordAttention(registration(), "PROJECT_UNAVAILABLE"))

        assertEquals(3, shown.size)
        assertEquals("Automation: Mornings", shown.first().title)
        assertEquals("\u201CDaily digest\u201D is waiting because its project is unavailable.", shown.first().message)
        val key = "p1\u0000s1\u0000PROJECT_UNAVAILABLE"
        assertEquals(now, manager.queries.selectNotificationDelivery(key).executeAsOne().lastDeliveredAt)
    }

    @Test
    fun `the schedule's policy, a success and a missing tray keep notifications back`() {
        client.setAttentionHandler { shown += it; true }
        assertFalse(client.reportOutcome(registration(ScheduleNotificationPolicy(notifyOnMissed = false)), "MISSED"))
        assertFalse(client.reportOutcome(registration(), "SUCCEEDED"))

        client.setAttentionHandler { false }
        assertFalse(client.recordAttention(registration(), "WORKFLOW_MISSING"))
        // Not shown, so not remembered: the next attempt with a tray shows it.
        client.setAttentionHandler { shown += it; true }
        assertTrue(client.recordAttention(registration(), "WORKFLOW_MISSING"))
        assertEquals(1, shown.size)
    }
}
