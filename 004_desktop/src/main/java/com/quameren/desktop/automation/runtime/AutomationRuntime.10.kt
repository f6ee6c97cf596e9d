package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.persistence.AutomationOccurrenceTransition
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.DevicePendingOccurrence
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunSnapshot
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import java.io.File

/**
 * Writes a finished run's status back to the stored occurrence, its pending record
 * and the attention records.
 *
 * Members of this class used here and declared elsewhere in it:
 *   private val client: AutomationClient
 *   private val store: AutomationStore
 *   private val clock: () -> Long
 *   private val FAILURE_STATES: Set<OccurrenceState>
 *   private suspend fun recordAttention(persistence: AutomationScheduleStore, projectId: String, scheduleId: String, health: String, reason: String?)
 *   private suspend fun pauseForFailureBudget(registration: DeviceAutomationRegistration, persistence: AutomationScheduleStore, occurrenceId: String)
 *   private suspend fun checkRegistered(registration: DeviceAutomationRegistration, persistence: AutomationScheduleStore, occurrenceId: String): Boolean
 *   fun requestReconcile(force: Boolean), whose parameter has a default
 */
class AutomationRuntime : AutoCloseable {

    private data class RegistrationFailureBackoff(val failureCount: Int, val retryAt: Long)

    /**
     * Finishes the stored occurrence, then updates the pending record, attention health and
     * failure reporting. Returns early, changing nothing, if the occurrence is gone or a
     * transition does not land on the expected state.
     */
    private suspend fun reportRunStatus(
        persistence: AutomationScheduleStore,
        occurrence: StoredAutomationOccurrence,
        pending: DevicePendingOccurrence,
        snapshot: CoordinatedRunSnapshot,
    ) {
        val current = persistence.findOccurrenceById(occurrence.id) ?: return
        /**
         * Any other run status is recorded as FAILED.
         */
        val target = when (snapshot.status) {
            CoordinatedRunStatus.SUCCEEDED -> OccurrenceState.SUCCEEDED
            CoordinatedRunStatus.PARTIAL_SUCCESS -> OccurrenceState.PARTIAL_SUCCESS
            CoordinatedRunStatus.CANCELLED -> OccurrenceState.CANCELLED
            CoordinatedRunStatus.BLOCKED -> OccurrenceState.BLOCKED
            else -> OccurrenceState.FAILED
        }
        val relativeRunPath = snapshot.runPath?.let {
            // Stored relative to the project with forward slashes, e.g. project /p and run
            // /p/runs/7 give "runs/7". Any failure to relativize stores null.
            runCatching { snapshot.request.projectDir.toPath().relativize(File(it).toPath()).toString().replace('\\', '/') }.getOrNull()
        }
        var row = current
        // A run blocked before it started is finished straight from STARTING
        val expected = when {
            current.status == OccurrenceState.STARTING && target == OccurrenceState.BLOCKED ->
                OccurrenceState.STARTING
            current.status == OccurrenceState.STARTING -> {
                // Steps through RUNNING first so the run id, path and workflow details are
                // recorded before the final state.
                row = persistence.transitionOccurrence(
                    current.id,
                    OccurrenceState.STARTING,
                    AutomationOccurrenceTransition(
                        target = OccurrenceState.RUNNING,
                        runRequestId = snapshot.runId,
                        runRelativePath = relativeRunPath,
                        workflowRevision = snapshot.workflowRevision,
                        workflowFingerprint = snapshot.workflowFingerprint,
                    ),
                )
                OccurrenceState.RUNNING
            }
            else -> OccurrenceState.RUNNING
        }
        /**
         * Another writer moved the row, so this report is dropped and nothing below runs.
         */
        if (row.status != expected) return
        /**
         * With no reason code, success stores none and other outcomes store the run status name.
         * The detail is kept only for RUN_START_MID_WORKFLOW.
         */
        persistence.transitionOccurrence(
            row.id,
            expected,
            AutomationOccurrenceTransition(
                target = target,
                reasonCode = snapshot.reasonCode
                    ?: if (target == OccurrenceState.SUCCEEDED) null else snapshot.status.name,
                reasonDetail = snapshot.reasonDetail.takeIf { snapshot.reasonCode == "RUN_START_MID_WORKFLOW" },
                runRequestId = snapshot.runId,
                runRelativePath = relativeRunPath,
                workflowRevision = snapshot.workflowRevision,
                workflowFingerprint = snapshot.workflowFingerprint,
                finishedAt = snapshot.finishedAt ?: clock(),
            ),
        )

        val scheduleRow = store.findScheduleByWorkflow(pending.occurrenceId)
        val reported = scheduleRow?.let {
            store.markPendingReported(
                it,
                target.name,
                snapshot.reasonCode,
                claimOwner = it.claimOwner,
                claimExpiresAt = it.claimExpiresAt,
            )
        }
        recordAttention(
            persistence = persistence,
            projectId = pending.projectId,
            scheduleId = pending.scheduleId,
            health = if (target == OccurrenceState.SUCCEEDED) "HEALTHY" else "ATTENTION",
            reason = snapshot.reasonCode,
        )
        if (target == OccurrenceState.SUCCEEDED) {
            client.clearRunFailure(pending.projectId, pending.scheduleId)
        } else {
            // Failure is reported only when a registration exists, falling back to "RUN_FAILED".
            store.findRegistration(pending.projectId, pending.scheduleId)?.let { registration ->
                client.reportRunFailure(registration, snapshot.reasonCode ?: "RUN_FAILED")
            }
        }
        val registration = store.findRegistration(pending.projectId, pending.scheduleId)
        if (registration != null && target in FAILURE_STATES) {
            pauseForFailureBudget(registration, persistence, occurrence.id)
        }
        /**
         * With no registration the pending record still counts as kept.
         */
        val keepRegistration = registration?.let {
            checkRegistered(it, persistence, occurrence.id)
        } ?: true
        /**
         * The pending record is deleted only if marking it reported returned a row.
         */
        if (keepRegistration && reported != null) store.deletePendingOccurrence(reported.occurrenceId)
        requestReconcile()
    }

}
