package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DevicePendingOccurrence
import com.quameren.desktop.automation.persistence.NewAutomationOccurrence
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.AutomationOccurrenceTransition
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.AutomationJsonSerializers
import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.repository.ProjectRepository
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class AutomationRuntime(
    private val databaseManager: ProjectDatabaseManager,
    private val builder: WorkflowRunCoordinator,
    private val config: AutomationClient,
    private val auditTrail: ProjectRepository? = null,
    private val registry: ToolRegistry = DefaultToolRegistry(),
    private val backoff: ReconcileBackoff = ReconcileBackoff(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val instanceId: String = UUID.randomUUID().toString(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val tickAction: suspend () -> Unit = {},
) : AutoCloseable {
    private val logger = KotlinLogging.logger {}
    private val store = AutomationStore()
    private val running = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    private data class RegistrationFailureBackoff(
        val failureCount: Int,
        val retryAt: Long,
    )

    /**
     * Reconciles one pending device occurrence with the canonical occurrence kept in its project database,
     * recording it as missed, waiting, cancelled or paused, or handing it on for execution.
     */
    private suspend fun catchUp(
        occurrence: DevicePendingOccurrence,
        now: Long,
    ) {
        val registration = store.findRegistration(occurrence.projectId, occurrence.scheduleId) ?: return
        // A waiting occurrence whose project folder is absent is settled here without opening the
        // database. Example: a 3600 s catch-up limit gives 3,600,000 ms, so an occurrence planned
        // 4,000,000 ms ago becomes MISSED and any younger one stays waiting with its claim
        // released.
        if (occurrence.status == OccurrenceState.WAITING_FOR_DEVICE.name && !File(registration.projectLocation).isDirectory) {
            // The 1000L factor keeps the product in Long arithmetic.
            val expired = now - occurrence.plannedAt > registration.definition.catchUpMaxAgeSeconds * 1000L
            store.updateOccurrence(
                occurrence,
                if (expired) OccurrenceState.MISSED.name else OccurrenceState.WAITING_FOR_DEVICE.name,
                if (expired) "CATCH_UP_EXPIRED" else "PROJECT_UNAVAILABLE",
                claimedBy = null,
                claimedUntil = null,
            )
            // The outcome is reported only when the occurrence expires, not while it is still
            // waiting.
            if (expired) config.reportOutcome(registration, OccurrenceState.MISSED.name)
            return
        }
        // If the project database cannot be opened, the pending row is left untouched for a later
        // pass.
        val lease =
            runCatching {
                databaseManager.acquireExisting(registration.projectId, File(registration.projectLocation))
            }.getOrNull() ?: return
        lease.use {
            val projectStore = AutomationScheduleStore(lease, clock = clock)
            // An unrecognised status name becomes null, so it is treated as non-terminal.
            val existingStatus =
                occurrence.status.let { name ->
                    runCatching { OccurrenceState.fromName(name) }.getOrNull()
                }
            val canonicalTerminal = existingStatus?.takeIf { it.isTerminal }
            // A terminal state reached on the device is copied into the project database.
            // COALESCED is stored with skipExecution so it never runs.
            if (canonicalTerminal != null) {
                val ruleIds =
                    runCatching {
                        // Malformed rule-id JSON falls back to an empty list instead of aborting
                        // the catch-up.
                        AutomationJsonSerializers.json().decodeFromString<List<String>>(occurrence.ruleIdsJson)
                    }.getOrElse { emptyList() }
                projectStore.insertOccurrence(
                    NewAutomationOccurrence(
                        occurrence.id, occurrence.scheduleId, registration.automationId, registration.projectName,
                        occurrence.plannedAt, occurrence.windowStart, occurrence.windowEnd,
                        ruleIds, dueAt = occurrence.dueAt, state = canonicalTerminal,
                        failureCode = occurrence.reasonCode,
                        skipExecution = canonicalTerminal == OccurrenceState.COALESCED,
                    ),
                )
                // The pending row is deleted only after publishing succeeds, so a failed publish
                // is retried on a later pass.
                if (publishOccurrence(registration, projectStore, occurrence.id)) {
                    store.deletePendingOccurrence(occurrence.id)
                }
                return
            }
            val canonical =
                projectStore.findOccurrenceById(occurrence.id) ?: run {
                    val ruleIds =
                        runCatching {
                            AutomationJsonSerializers.json().decodeFromString<List<String>>(occurrence.ruleIdsJson)
                        }.getOrElse { emptyList() }
                    // This check uses the backoff limit, not the schedule definition. An old
                    // occurrence is created with skipExecution set.
                    val expired = now - occurrence.plannedAt > backoff.catchUpMaxAgeMillis()
                    projectStore.insertOccurrence(
                        NewAutomationOccurrence(
                            occurrence.id, occurrence.scheduleId, registration.automationId, registration.projectName,
                            occurrence.plannedAt, occurrence.windowStart, occurrence.windowEnd, ruleIds,
                            skipExecution = expired,
                        ),
                    )
                }
            // A run that is still active in the builder is left alone and the occurrence is retried later.
            if (canonical.state in setOf(OccurrenceState.STARTING, OccurrenceState.RUNNING)) {
                val run = builder.findRun(runIdFor(canonical.id))
                if (run != null && !run.status.isTerminal) {
                    store.rescheduleOccurrence(occurrence, instanceId, now + backoff.activeRunRecheckDelay())
                    return
                }
            }
            val schedule = projectStore.findSchedule(occurrence.scheduleId)
            // Order sets precedence: a device pause wins over any schedule state. A missing
            // schedule, or one with pausedAt set, counts as turned off.
            val controlPolicy =
                when {
                    store.isDevicePaused() -> OccurrenceState.PAUSED to "DEVICE_PAUSED"

                    schedule == null || schedule.pausedAt != null -> OccurrenceState.CANCELLED to "AUTOMATION_TURNED_OFF"

                    schedule.controlState in setOf(AutomationControlState.OFF, AutomationControlState.COMPLETED) -> {
                        OccurrenceState.CANCELLED to "AUTOMATION_TURNED_OFF"
                    }

                    schedule.controlState == AutomationControlState.PAUSED -> OccurrenceState.PAUSED to "AUTOMATION_PAUSED"

                    else -> null
                }
            // A canonical occurrence that is already terminal is never overwritten by a control
            // policy. The transition is given the state that was read, as its expected current
            // state.
            if (controlPolicy != null && !canonical.state.isTerminal) {
                val (targetState, reasonCode) = controlPolicy
                projectStore.transitionOccurrence(
                    canonical.id,
                    canonical.state,
                    AutomationOccurrenceTransition(targetState, reasonCode),
                )
                val pending = store.findPendingOccurrence(occurrence.id)
                if (pending != null) {
                    val updated = store.updateOccurrence(pending, targetState.name, reasonCode, claimedBy = null, claimedUntil = null)
                    // Paused or cancelled pending rows are removed without being published.
                    store.deletePendingOccurrence(updated.id)
                }
                return
            }
            // Only occurrences that have not started can expire. STARTING and RUNNING go on to
            // handling.
            val expired =
                canonical.state in setOf(OccurrenceState.DUE, OccurrenceState.WAITING_FOR_DEVICE, OccurrenceState.QUEUED) &&
                    now - canonical.plannedAt > registration.definition.catchUpMaxAgeSeconds * 1000L
            if (expired) {
                projectStore.transitionOccurrence(
                    canonical.id,
                    canonical.state,
                    AutomationOccurrenceTransition(OccurrenceState.MISSED, "CATCH_UP_EXPIRED"),
                )
                val pending = store.findPendingOccurrence(occurrence.id)
                if (pending != null) {
                    val updated = store.updateOccurrence(pending, "MISSED", "CATCH_UP_EXPIRED", claimedBy = null, claimedUntil = null)
                    if (publishOccurrence(registration, projectStore, updated.id)) {
                        store.deletePendingOccurrence(updated.id)
                    }
                }
                // The outcome is reported even when no pending row was found to update.
                config.reportOutcome(registration, OccurrenceState.MISSED.name)
                return
            }
            handleOccurrence(registration, projectStore, canonical, occurrence, canonical.skipExecution, now)
        }
    }

}
