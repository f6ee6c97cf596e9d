package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.currentDeviceId
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.persistence.AutomationOccurrenceTransition
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.DevicePendingOccurrence
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher

class AutomationRuntime internal constructor(
    private val databaseManager: ProjectDatabaseManager,
    private val coordinator: AppWindowCoordinator,
    private val clockService: ProjectScheduleClockService,
    private val invoker: ProjectScheduleWorkflowInvoker,
    private val execution: ScheduleWorkflowExecutionRegistry?,
    private val projectRepository: ProjectRepository?,
    private val store: AutomationStore,
    private val catchUpPlanner: ScheduleCatchUpPlanner,
    private val settings: AutomationReconcileSettings,
    private val clock: () -> Long,
    dispatcher: CoroutineDispatcher
) : AutoCloseable {
    private val logger: KLogger = KotlinLogging.logger {}

    private data class RegistrationFailureBackoff(
        val failureCount: Int,
        val retryAt: Long
    )

    private suspend fun withDatabaseLease(
        registration: DeviceAutomationRegistration,
        block: suspend (AutomationScheduleStore) -> Unit
    ) {
        /**
         * A failed or absent lease skips the block silently, so callers cannot tell "not run" from
         * "ran and did nothing".
         */
        val lease = runCatching {
            databaseManager.acquireExisting(
                registration.projectId,
                File(registration.projectLocation)
            )
        }.getOrNull() ?: return
        lease.use { block(AutomationScheduleStore(it, clock = clock)) }
    }

    private fun releaseForRetry(
        occurrence: DevicePendingOccurrence,
        logFailure: Boolean = true,
        cause: Throwable
    ) {
        // Failures here are swallowed so that releasing for retry never masks the original cause;
        // only the log line, when enabled, reports them.
        runCatching {
            store.findOccurrence(occurrence.occurrenceId)?.let {
                // The status is written back unchanged; only the reason becomes
                // FINALIZATION_RETRY. An occurrence already gone from the store is left alone.
                store.setStatus(it, it.status, "FINALIZATION_RETRY")
                store.recordAttention(
                    occurrence.projectId,
                    occurrence.scheduleId,
                    "ATTENTION",
                    "FINALIZATION_RETRY"
                )
            }
        }.onFailure {
            if (logFailure) {
                logger.error(it) { releaseFailureMessage(occurrence, cause) }
            }
        }
    }

    private suspend fun queueRun(
        scheduleStore: AutomationScheduleStore,
        row: StoredAutomationOccurrence,
        occurrence: DevicePendingOccurrence,
        catchUp: Boolean
    ) {
        // The schedule row must still be STARTING. resetStart clears its start, so the queued run
        // starts afresh later.
        scheduleStore.transitionOccurrence(
            occurrenceId = row.id,
            expectedState = OccurrenceState.STARTING,
            transition = AutomationOccurrenceTransition(
                target = OccurrenceState.QUEUED,
                queueReason = "APP_SHUTTING_DOWN",
                catchUp = catchUp,
                resetStart = true
            )
        )
        // The device store is updated after the schedule row, so a failed transition leaves its
        // status untouched.
        store.findOccurrence(occurrence.occurrenceId)?.let {
            store.setStatus(it, "QUEUED", "APP_SHUTTING_DOWN")
        }
    }

    private suspend fun handleOverlap(
        registration: DeviceAutomationRegistration,
        scheduleStore: AutomationScheduleStore,
        row: StoredAutomationOccurrence,
        occurrence: DevicePendingOccurrence,
        catchUp: Boolean
    ) {
        // If the device store no longer holds the occurrence, the schedule row is left in STARTING
        // rather than moved.
        val stored = store.findOccurrence(occurrence.occurrenceId) ?: return
        // Only SKIP_NEW drops the run; every other policy re-queues it and dispatches it.
        if (registration.definition.overlapPolicy ==
            ScheduleOverlapPolicy.SKIP_NEW
        ) {
            scheduleStore.transitionOccurrence(
                occurrenceId = row.id,
                expectedState = OccurrenceState.STARTING,
                transition = AutomationOccurrenceTransition(
                    target = OccurrenceState.SKIPPED_OVERLAP,
                    reasonCode = "WORKFLOW_ALREADY_ACTIVE"
                )
            )
            val skipped = store.setStatus(
                stored,
                "SKIPPED_OVERLAP",
                "WORKFLOW_ALREADY_ACTIVE"
            )
            // The skipped occurrence is released only when checkRegistered returns true.
            if (checkRegistered(registration, scheduleStore, skipped.occurrenceId)) {
                store.release(skipped.occurrenceId)
            }
            return
        }
        val queuedRow = scheduleStore.transitionOccurrence(
            occurrenceId = row.id,
            expectedState = OccurrenceState.STARTING,
            transition = AutomationOccurrenceTransition(
                target = OccurrenceState.QUEUED,
                queueReason = "WORKFLOW_OVERLAP",
                catchUp = catchUp,
                resetStart = true
            )
        )
        dispatchQueued(
            registration,
            scheduleStore,
            queuedRow,
            store.setStatus(stored, "QUEUED", "WORKFLOW_OVERLAP")
        )
    }

    private suspend fun awaitRetry(delay: Long) {
        // Each due occurrence is handled on its own: a failure is logged and recorded as
        // attention, and the loop moves on.
        store.listDue(delay, currentDeviceId()).forEach { occurrence ->
            runCatching {
                catchUp(occurrence, delay)
            }.onFailure { error ->
                logger.error(error) {
                    recoverFailureMessage(occurrence)
                }
                // A failure to record attention is dropped so it cannot stop the remaining
                // occurrences.
                runCatching {
                    store.recordAttention(
                        occurrence.projectId,
                        occurrence.scheduleId,
                        "ATTENTION",
                        error.failureCodeOf()
                    )
                }
            }
        }
    }
}
