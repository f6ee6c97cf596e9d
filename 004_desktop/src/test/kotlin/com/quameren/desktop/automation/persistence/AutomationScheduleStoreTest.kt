package com.quameren.desktop.automation.persistence

import com.quameren.desktop.automation.AppWindowManager
import com.quameren.desktop.automation.AutomationPolicy
import com.quameren.desktop.automation.AutomationRegistrationProjection
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.Digests
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.builder.Workflow
import java.io.File
import java.nio.file.Files
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class AutomationScheduleStoreTest {
    private val dir: File = Files.createTempDirectory("ipek-schedules").toFile()
    private val manager = ProjectDatabaseManager()
    private val now = Instant.parse("2026-06-01T08:00:00Z").toEpochMilli()

    @AfterTest
    fun cleanUp() {
        manager.closeAll()
        dir.deleteRecursively()
    }

    private val daily =
        WorkflowScheduleDefinition("Europe/Berlin", ScheduleRulesDocument(rules = listOf(DailyScheduleRule("daily", "07:15"))))

    private fun command(operationId: String, expectedRevision: Long, state: AutomationControlState, workflowId: String, definition: WorkflowScheduleDefinition = daily) =
        UpsertAutomationScheduleCommand(
            workflowId = workflowId,
            scheduleName = "  Morning report  ",
            definition = definition,
            targetState = state,
            expectedRevision = expectedRevision,
            operationId = operationId,
            actorType = ActorType.USER,
        )

    @Test
    fun `a schedule is saved once per operation id, refuses a stale revision and is projected into the device registry`() = runBlocking {
        val lease = manager.acquire("project-1", File(dir, "project").apply { mkdirs() })
        val workflow = Workflow(name = "Report")
        lease.workflowRepository.saveWorkflow(workflow)
        val store = AutomationScheduleStore(lease, clockMillis = { now }, idSupplier = { java.util.UUID.randomUUID().toString() })

        val created = store.saveSchedule(command("op-1", 0, AutomationControlState.ACTIVE, workflow.id))
        assertTrue(created.appliedNow)
        assertEquals(1L, created.appliedRevision)
        assertEquals("Morning report", created.schedule.name)
        assertEquals(SyncState.SYNC_PENDING, created.schedule.registrySyncState)

        // The same operation again is a replay: nothing is written and the recorded revision is returned.
        val replay = store.saveSchedule(command("op-1", 0, AutomationControlState.ACTIVE, workflow.id))
        assertFalse(replay.appliedNow)
        assertEquals(1L, replay.appliedRevision)
        // A new operation against the old revision is refused.
        assertFailsWith<PersistenceStateException> {
            store.saveSchedule(command("op-2", 0, AutomationControlState.PAUSED, workflow.id))
        }
        // The operation id stays bound to the first change.
        assertFailsWith<PersistenceStateException> {
            store.saveSchedule(command("op-1", 1, AutomationControlState.PAUSED, workflow.id))
        }
        // Enabling needs a run still ahead: a one-time run in the past is rejected before anything is stored.
        val past = WorkflowScheduleDefinition("UTC", ScheduleRulesDocument(rules = listOf(OnceScheduleRule("once", "2026-05-01", "10:00"))))
        assertFailsWith<IllegalArgumentException> {
            store.saveSchedule(command("op-3", 1, AutomationControlState.ACTIVE, workflow.id, past))
        }
        assertEquals(1L, store.findScheduleByWorkflow(workflow.id)!!.revision)

        AppWindowManager(File(dir, "automation.db")).use { device ->
            val schedule = created.schedule
            val policy = AutomationPolicy(device, clock = { now })
            policy.saveRegistration(
                lease,
                AutomationRegistrationProjection(
                    operationId = "op-1", projectId = lease.projectId, scheduleId = schedule.id,
                    workflowId = workflow.id, projectName = "Project", workflowName = workflow.name,
                    scheduleName = schedule.name, projectLocation = lease.projectRoot.canonicalPath,
                    scheduleRevision = schedule.revision, rulesDigest = schedule.rulesDigest,
                    timezoneId = schedule.definition.timezoneId, rulesJson = Digests.rulesJson(schedule.definition),
                    catchUpEnabled = schedule.definition.catchUpEnabled,
                    catchUpMaxAgeSeconds = schedule.definition.catchUpMaxAgeSeconds,
                    overlapPolicy = schedule.definition.overlapPolicy.name,
                    notificationPolicyJson = AutomationJsonSerializers.json.encodeToString(ScheduleNotificationPolicy.serializer(), schedule.definition.notificationPolicy),
                     controlState = schedule.controlState.name,
                    healthState = "NEVER_RUN", healthReasonCode = null, nextPlannedAt = now + 1_000,
                ),
            )
            // The project's schedule now counts as synced with the device registry.
            assertEquals(SyncState.SYNCED, store.findScheduleById(schedule.id)!!.registrySyncState)
            assertNull(store.findScheduleById(schedule.id)!!.pendingRegistryOperationId)
            val registration = device.store().findRegistration(lease.projectId, schedule.id)!!
            assertEquals(schedule.definition, registration.definition)
            assertEquals(AutomationControlState.ACTIVE, registration.controlState)
            assertEquals(now + 1_000, device.store().nextDueAt())

            policy.removeRegistration(lease, lease.projectId, schedule.id, schedule.revision, schedule.rulesDigest, "op-1-delete")
            assertNull(device.store().findRegistration(lease.projectId, schedule.id))
        }
        lease.close()
    }

    @Test
    fun `the occurrence ledger records a planned time once and only moves along allowed edges of the expected state`() = runBlocking {
        val lease = manager.acquire("project-2", File(dir, "ledger").apply { mkdirs() })
        val workflow = Workflow(name = "Ledger")
        lease.workflowRepository.saveWorkflow(workflow)
        val store = AutomationScheduleStore(lease, clockMillis = { now })
        val schedule = store.saveSchedule(command("op-l", 0, AutomationControlState.ACTIVE, workflow.id)).schedule
        fun planned(id: String) = NewAutomationOccurrence(
            id = id, scheduleId = schedule.id, workflowId = workflow.id, workflowName = workflow.name,
            plannedAt = now - 60_000, ruleIds = listOf("daily", "daily"),
        )

        val first = store.persistOccurrence(planned("occ-1"))
        // A second record of the same planned time under another id returns the row already there.
        assertEquals("occ-1", store.persistOccurrence(planned("occ-2")).id)
        assertEquals(listOf("daily"), first.ruleIds)
        assertEquals(OccurrenceState.DUE, first.status)

        // DUE cannot jump to RUNNING, and a stale expected state is refused.
        assertFailsWith<PersistenceStateException> {
            store.transitionOccurrence("occ-1", OccurrenceState.DUE, AutomationOccurrenceTransition(OccurrenceState.RUNNING))
        }
        assertFailsWith<PersistenceStateException> {
            store.transitionOccurrence("occ-1", OccurrenceState.QUEUED, AutomationOccurrenceTransition(OccurrenceState.STARTING))
        }
        val starting = store.transitionOccurrence(
            "occ-1", OccurrenceState.DUE,
            AutomationOccurrenceTransition(OccurrenceState.STARTING, startedAt = now, runRequestId = "req-1", late = true),
        )
        assertEquals("req-1", starting.runRequestId)
        assertTrue(starting.late)
        // Sending it back to the queue clears what the start recorded.
        val requeued = store.transitionOccurrence(
            "occ-1", OccurrenceState.STARTING,
            AutomationOccurrenceTransition(OccurrenceState.QUEUED, queueReason = "WORKFLOW_OVERLAP", resetStartMetadata = true),
        )
        assertNull(requeued.runRequestId)
        assertNull(requeued.startedAt)
        assertFalse(requeued.late)
        store.transitionOccurrence("occ-1", OccurrenceState.QUEUED, AutomationOccurrenceTransition(OccurrenceState.STARTING))
        store.transitionOccurrence("occ-1", OccurrenceState.STARTING, AutomationOccurrenceTransition(OccurrenceState.RUNNING, runId = "run-1"))
        val done = store.transitionOccurrence("occ-1", OccurrenceState.RUNNING, AutomationOccurrenceTransition(OccurrenceState.SUCCEEDED))
        assertEquals(now, done.finishedAt)
        assertEquals("run-1", done.runId)
        assertEquals("occ-1", store.findLatestSuccessfulOccurrence(schedule.id)?.id)
        // A final state allows no further move.
        assertFailsWith<PersistenceStateException> {
            store.transitionOccurrence("occ-1", OccurrenceState.SUCCEEDED, AutomationOccurrenceTransition(OccurrenceState.FAILED))
        }
        lease.close()
    }
}
