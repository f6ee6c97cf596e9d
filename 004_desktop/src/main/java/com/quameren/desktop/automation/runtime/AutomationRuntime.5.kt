package com.quameren.desktop.automation.runtime

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.desktop.automation.AutomationClient
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.DeviceOccurrenceInsertResult
import com.quameren.desktop.automation.persistence.DevicePendingOccurrence
import com.quameren.desktop.automation.persistence.NewAutomationOccurrence
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.domain.repository.ProjectRepository
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

@StabilityInferred(parameters = 0)
public class AutomationRuntime(
    private val client: AutomationClient,
    private val store: AutomationStore,
    private val auditTrail: ProjectRepository? = null,
    private val registry: ScheduleCatchUpPlanner = ScheduleCatchUpPlanner(),
    private val backoff: ReconcileSettings = ReconcileSettings(),
    private val scope: CoroutineScope,
    private val tickAction: suspend () -> Unit = {},
) : AutoCloseable {

    private val logger: KLogger = KotlinLogging.logger {}
    // CONFLATED keeps at most one pending wake signal, so repeated sends never suspend and merge
    // into a single wake-up.
    private val wakeChannel = Channel<Unit>(capacity = Channel.CONFLATED)
    private val running = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    private data class RegistrationFailureBackoff(
        val failureCount: Int,
        val retryAt: Long,
    )

    // Persists the occurrences that other due occurrences were absorbed into.
    private suspend fun processDueOccurrences(
        registration: DeviceAutomationRegistration,
        dueItems: List<Pair<DeviceOccurrenceInsertResult, PlannedOccurrenceAction>>,
        scheduleStore: AutomationScheduleStore,
        zoneVersion: String,
    ) {
        // Only plannedAt values that some due item was absorbed into are collected, and duplicates
        // collapse in the set; only the items at those times are persisted here.
        val activeRunPlannedAt = dueItems
            .mapNotNull { (_, planned) -> planned.absorbedIntoPlannedAt }
            .toSet()
        // With nothing absorbed, the method returns before any schedule lookup.
        if (activeRunPlannedAt.isEmpty()) {
            return
        }
        // If two items share a plannedAt, associateBy keeps the last one.
        val dueByPlannedAt = dueItems.associateBy { (_, planned) ->
            planned.occurrence.plannedAt
        }

        val freshSchedule = scheduleStore.findScheduleById(registration.scheduleId) ?: return
        // A schedule that has a new revision, has a different rules digest or is not ACTIVE is
        // left untouched, and nothing in this batch is persisted.
        if (
            freshSchedule.revision != registration.scheduleRevision ||
            freshSchedule.rulesDigest != registration.rulesDigest ||
            freshSchedule.controlState != com.quameren.desktop.automation.model.AutomationControlState.ACTIVE
        ) {
            return
        }
        // Read once before the loop and never reassigned, so every occurrence persisted in this
        // pass carries the same previous-success time.
        var previousSuccessfulPlannedAt =
            scheduleStore.findLatestSuccessfulOccurrence(freshSchedule.id)?.plannedAt

        // Ascending order persists the absorbing occurrences chronologically.
        for (sourcePlannedAt in activeRunPlannedAt.sorted()) {
            // An absorbed-into time with no due item in this batch is skipped.
            val (insert, planned) = dueByPlannedAt[sourcePlannedAt] ?: continue
            val source = insert.occurrence
            val persisted = NewAutomationOccurrence(
                id = source.occurrenceId,
                scheduleId = freshSchedule.id,
                workflowId = freshSchedule.workflowId,
                workflowName = freshSchedule.workflowName,
                plannedAt = source.plannedAt,
                windowStart = source.windowStart,
                windowEnd = source.windowEnd,
                ruleIds = planned.occurrence.ruleIds,
                previousSuccessfulPlannedAt = previousSuccessfulPlannedAt,
                status = planned.action,
                reasonCode = AutomationFailureClassifier.catchUpReason(
                    action = planned.action,
                    currentZoneVersion = zoneVersion,
                ),
                catchUp = planned.isCatchUp,
            )
            scheduleStore.persistOccurrence(persisted)
        }
    }

    private suspend fun reconcileRegistration(
        registration: DeviceAutomationRegistration,
        scheduleStore: AutomationScheduleStore,
        pending: DevicePendingOccurrence,
        action: PlannedOccurrenceAction,
        runPlanByPlannedAt: Map<Instant, String>,
        now: Long,
        zoneVersion: String,
    ) {
        val snapshotSchedule = scheduleStore.findScheduleById(registration.scheduleId)
        val revisionIsCurrent = snapshotSchedule != null &&
            snapshotSchedule.revision == registration.scheduleRevision &&
            snapshotSchedule.rulesDigest == registration.rulesDigest
        val missedControlValid =
            snapshotSchedule?.controlState in setOf(
                com.quameren.desktop.automation.model.AutomationControlState.ACTIVE,
                com.quameren.desktop.automation.model.AutomationControlState.PAUSED,
            )
        // Revision and digest must match for every action; MISSED is also accepted while PAUSED,
        // while any other action needs ACTIVE.
        val eligible = snapshotSchedule != null &&
            revisionIsCurrent &&
            (
                if (action.action == OccurrenceState.MISSED) {
                    missedControlValid
                } else {
                    snapshotSchedule.controlState ==
                        com.quameren.desktop.automation.model.AutomationControlState.ACTIVE
                }
                )
        if (!eligible) {
            // Only a DUE pending occurrence is blocked and finished; for other actions the pending
            // entry is left as is, but attention is still raised below.
            if (action.action == OccurrenceState.DUE) {
                val blockedPending = store.blockPending(
                    occurrence = pending,
                    state = "BLOCKED",
                    reason = "REGISTRY_OUT_OF_SYNC",
                )
                store.finishOccurrence(blockedPending.occurrenceId)
            }
            store.markAttention(
                projectId = registration.projectId,
                scheduleId = registration.scheduleId,
                attentionState = "ATTENTION",
                reasonCode = "REGISTRY_OUT_OF_SYNC",
            )
            client.recordReason(registration, "REGISTRY_OUT_OF_SYNC")
            return
        }
        val schedule = snapshotSchedule
        val previousSuccessfulPlannedAt =
            scheduleStore.findLatestSuccessfulOccurrence(schedule.id)?.plannedAt
        // An absorption already recorded on the pending entry wins; otherwise the planned target's
        // time is looked up in the run plan, giving null when it has no entry.
        val absorbedIntoOccurrenceId = pending.absorbedIntoOccurrenceId
            ?: action.absorbedIntoPlannedAt?.let { plannedAt -> runPlanByPlannedAt[plannedAt] }
        val persisted = NewAutomationOccurrence(
            id = pending.occurrenceId,
            scheduleId = schedule.id,
            workflowId = schedule.workflowId,
            workflowName = schedule.workflowName,
            plannedAt = pending.plannedAt,
            windowStart = pending.windowStart,
            windowEnd = pending.windowEnd,
            ruleIds = action.occurrence.ruleIds,
            previousSuccessfulPlannedAt = previousSuccessfulPlannedAt,
            absorbedIntoOccurrenceId = absorbedIntoOccurrenceId,
            status = action.action,
            reasonCode = AutomationFailureClassifier.catchUpReason(
                action = action.action,
                currentZoneVersion = zoneVersion,
            ),
            catchUp = action.isCatchUp,
        )
        val occurrence = scheduleStore.persistOccurrence(persisted)
        // A non-terminal state is handed to handleOccurrence and is not finished here.
        if (!action.action.isTerminal()) {
            handleOccurrence(registration, scheduleStore, occurrence, pending, action.isCatchUp, now)
            return
        }
        if (action.action == OccurrenceState.MISSED) {
            client.recordReason(registration, "MISSED_DURING_RECOVERY")
        }
        // A terminal occurrence is finished only when checkRegistered returns true for it.
        if (checkRegistered(registration, scheduleStore, pending.occurrenceId)) {
            store.finishOccurrence(pending.occurrenceId)
        }
    }
}
