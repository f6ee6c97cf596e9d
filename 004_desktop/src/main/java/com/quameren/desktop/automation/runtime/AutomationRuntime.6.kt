package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.persistence.AutomationOccurrenceTransition
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.DevicePendingOccurrence
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * Per-device automation runtime.
 *
 * An occurrence is only started once this device holds the claim on its pending row. If the
 * workflow is busy or another occurrence of the same schedule is active, the overlap policy
 * applies: SKIP_NEW skips the occurrence, otherwise it is queued and the other queued
 * occurrences of the schedule are coalesced into it.
 */
class AutomationRuntime(
    private val store: AutomationStore,
    private val builder: WorkflowRunCoordinator,
    private val config: AutomationClient,
    private val backoff: ReconcileSettings,
    private val scope: CoroutineScope,
    private val onTick: suspend () -> Unit,
    private val auditTrail: ProjectRepository? = null,
) : AutoCloseable {

    private val log: KLogger = KotlinLogging.logger {}

    private val running = AtomicBoolean()

    private val instanceId: String = config.instanceId

    private val registry = ScheduleCatchUpPlanner()

    private data class RegistrationFailureBackoff(
        val failureCount: Int,
        val retryAt: Long,
    )

    private suspend fun attemptOccurrence(
        reg: DeviceAutomationRegistration,
        scheduleStore: AutomationScheduleStore,
        occ: StoredAutomationOccurrence,
        pending: DevicePendingOccurrence,
        isCatchUp: Boolean,
        now: Long,
    ) {
        val recentFailures = loadRecentFailures(scheduleStore, reg.scheduleId)
        // A budget of zero or less turns the failure-budget check off; otherwise reaching the
        // budget pauses the occurrence and the schedule, and no start is attempted.
        if (backoff.failureBudget > 0 && recentFailures.size >= backoff.failureBudget) {
            handleRegistrationFailure(scheduleStore, occ, pending, OccurrenceState.PAUSED, "AUTO_PAUSED_FAILURE_BUDGET")
            pauseForFailureBudget(reg, scheduleStore, occ.id)
            return
        }

        // Backoff counts from the finishedAt of the first loaded failure; if there is none, or it
        // is null, backoff is skipped.
        val lastFailureAt = recentFailures.firstOrNull()?.finishedAt
        if (lastFailureAt != null) {
            val retryAt = lastFailureAt + computeBackoffMillis(recentFailures.size)
            if (now < retryAt) {
                handleRegistrationFailure(scheduleStore, occ, pending, OccurrenceState.BLOCKED, "AUTOMATION_FAILURE_BACKOFF")
                return
            }
        }

        // Workflow busy or another occurrence of this schedule active: apply the overlap policy.
        val activeOcc = scheduleStore.listOccurrencesPage(reg.scheduleId, Long.MAX_VALUE, 500)
            .any { it.id != occ.id && it.status in setOf(OccurrenceState.STARTING, OccurrenceState.RUNNING) }
        // Busy means the workflow has an active run or another STARTING or RUNNING occurrence of
        // this schedule appears among the first 500 rows read.
        val isLocallyBusy = builder.hasActiveRun(reg.workflowId, reg.projectId) || activeOcc
        if (isLocallyBusy) {
            if (reg.definition.overlapPolicy == ScheduleOverlapPolicy.SKIP_NEW) {
                // The current status is passed as the expected state, so the move to
                // SKIPPED_OVERLAP is conditioned on the status as loaded.
                scheduleStore.transitionOccurrence(occ.id, occ.status, AutomationOccurrenceTransition(
                    target = OccurrenceState.SKIPPED_OVERLAP,
                    reasonCode = "WORKFLOW_ALREADY_ACTIVE",
                ))
                val updatedPending = store.updateStatus(pending, "SKIPPED_OVERLAP", "WORKFLOW_ALREADY_ACTIVE")
                // The claim is released only while the registration still holds.
                if (checkRegistered(reg, scheduleStore, updatedPending.occurrenceId)) store.releaseClaim(updatedPending.occurrenceId)
            } else {
                // Queue this occurrence and coalesce the other queued ones into it.
                reconcileOne(reg, scheduleStore, occ, pending)
                // Only a DUE occurrence moves to QUEUED in the schedule store, but the device row
                // below is marked QUEUED whatever the occurrence status is.
                if (occ.status == OccurrenceState.DUE) {
                    scheduleStore.transitionOccurrence(occ.id, OccurrenceState.DUE, AutomationOccurrenceTransition(
                        target = OccurrenceState.QUEUED,
                        queueReason = "WORKFLOW_OVERLAP",
                        catchUp = isCatchUp,
                    ))
                }
                store.updateStatus(pending, "QUEUED", "WORKFLOW_OVERLAP", null, null, null)
            }
            // A busy workflow never reaches the claim, so an overlapping occurrence is never
            // started.
            return
        }

        // Only start the occurrence once this device holds the claim on it.
        val claimed = store.tryClaim(pending, instanceId, now + backoff.claimLeaseMillis) ?: return
        handleOccurrence(reg, scheduleStore, occ, claimed, isCatchUp, now)
    }

    /**
     * Coalesces the other QUEUED pending occurrences of the schedule into [pending]: a
     * schedule-store row that is still QUEUED moves to COALESCED, and a device row that is still
     * QUEUED is marked COALESCED and its claim released. Rows in any other state are left as they are.
     */
    private suspend fun reconcileOne(
        reg: DeviceAutomationRegistration,
        scheduleStore: AutomationScheduleStore,
        occ: StoredAutomationOccurrence,
        pending: DevicePendingOccurrence,
    ) {
        // At most 500 pending rows are examined per pass.
        val others = store.listPendingPage(
            projectId = reg.projectId,
            scheduleId = reg.scheduleId,
            limit = 500,
        )
            .filter { it.occurrenceId != pending.occurrenceId && it.status == "QUEUED" }
        for (other in others) {
            // The schedule-store row is re-read and moved only if still QUEUED, so a row that
            // changed in the meantime keeps its state.
            val liveOther = scheduleStore.findOccurrenceById(other.occurrenceId)
            if (liveOther != null && liveOther.status == OccurrenceState.QUEUED) {
                scheduleStore.transitionOccurrence(liveOther.id, OccurrenceState.QUEUED, AutomationOccurrenceTransition(
                    target = OccurrenceState.COALESCED,
                    reasonCode = "QUEUE_ONE_LATEST",
                    absorbedIntoOccurrenceId = occ.id,
                ))
            }
            // The device row is re-read for the same reason; the listed copy may be stale.
            val currentOther = store.findPending(other.occurrenceId) ?: continue
            if (currentOther.status != "QUEUED") continue
            val coalesced = store.updateStatus(
                currentOther,
                "COALESCED",
                "QUEUE_ONE_LATEST",
                pending.occurrenceId,
                null,
                null,
            )
            store.releaseClaim(coalesced.occurrenceId)
        }
    }
}
