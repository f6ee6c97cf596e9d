package com.quameren.desktop.automation.persistence

import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.Digests
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AutomationStoreTest {
    private val dir: File = Files.createTempDirectory("ipek-automation-db").toFile()
    private val dbFile = File(dir, "automation.db")

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    @Test
    fun `pausing all automations and the device id survive a restart`() {
        val deviceId =
            AppWindowManager(dbFile).use { manager ->
                val store = manager.store()
                assertFalse(store.isPaused())
                store.setPaused(true)
                store.deviceId()
            }

        AppWindowManager(dbFile).use { manager ->
            val store = manager.store()
            assertTrue(store.isDevicePaused())
            assertEquals(deviceId, store.deviceId())
            store.setEnabled(true)
            assertFalse(store.isPaused())
        }
    }

    @Test
    fun `registrations read back with their definition and only planned ones give the next due time`() {
        val definition =
            WorkflowScheduleDefinition(
                timezoneId = "Europe/Berlin",
                rules = ScheduleRulesDocument(rules = listOf(DailyScheduleRule("daily", "07:15"))),
                catchUpEnabled = true,
                overlapPolicy = ScheduleOverlapPolicy.SKIP_NEW,
                notificationPolicy = ScheduleNotificationPolicy(notifyOnMissed = false),
            )
        AppWindowManager(dbFile).use { manager ->
            val store = manager.store()
            assertNull(store.nextDueAt())
            fun register(scheduleId: String, state: String, nextPlannedAt: Long?) =
                manager.queries.insertRegistrationIfAbsent(
                    "project-1", scheduleId, "workflow-1", "Project", "Workflow", "Morning", "/projects/p1",
                    3L, Digests.rulesDigest(definition), definition.timezoneId, Digests.rulesJson(definition),
                    1L, definition.catchUpMaxAgeSeconds, definition.overlapPolicy.name,
                    AutomationJsonSerializers.json.encodeToString(ScheduleNotificationPolicy.serializer(), definition.notificationPolicy),
                    state, "OK", null, nextPlannedAt, "op-$scheduleId", 10L, 10L,
                )
            register("s-active", "ACTIVE", 5_000L)
            register("s-off", "OFF", 1_000L)
            register("s-paused", "PAUSED", 4_000L)

            val active = store.findRegistration("project-1", "s-active")!!
            assertEquals(Digests.normalize(definition), active.definition)
            assertEquals(AutomationControlState.ACTIVE, active.controlState)
            assertEquals(listOf("s-active"), store.activeAutomationIds())
            // An OFF registration never counts as due.
            assertEquals(4_000L, store.nextDueAt())
            assertEquals(3, store.registrations().size)
        }
    }
}
