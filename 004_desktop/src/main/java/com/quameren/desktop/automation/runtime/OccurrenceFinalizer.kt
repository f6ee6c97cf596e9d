/*
 * Follows one run's state flow and mirrors it into the stored occurrence record, then cancels the
 * supplied job on every exit. Each emitted state is handled inside a database lease for the
 * registration. A final status reports the run's status and ends the wait. An active status moves
 * a still-STARTING occurrence to RUNNING with the run's request id, relative path, run id and
 * workflow revision. On cancellation the occurrence is released for retry without logging and the
 * cancellation is rethrown; any other failure is logged and the occurrence is released for retry.
 */
package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.persistence.AutomationOccurrenceTransition
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.DevicePendingOccurrence
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.domain.usecases.builder.RunHandle
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

internal class OccurrenceFinalizer(
    private val handle: RunHandle,
    private val runtime: AutomationRuntime,
    private val occurrence: DevicePendingOccurrence,
    private val job: Job,
    private val registration: DeviceAutomationRegistration,
    private val stored: StoredAutomationOccurrence,
) {
    suspend fun run(scope: CoroutineScope) {
        try {
            // Waits until the run ends; a run that has started moves its occurrence from STARTING to RUNNING.
            handle.stateFlow.first { state ->
                when {
                    // Final statuses are matched by enum name, not by value. Returning true stops
                    // `first`, even when the occurrence record is gone and nothing was reported.
                    state.status.name in AutomationRuntime.FINAL_STATUS_NAMES -> {
                        runtime.withDatabaseLease(registration) { store ->
                            val current = store.findOccurrenceById(stored.id) ?: return@withDatabaseLease
                            runtime.reportRunStatus(store, current, occurrence, state)
                        }
                        true
                    }
                    // Active states are matched on the status value itself.
                    state.status in AutomationRuntime.ACTIVE_STATES -> {
                        runtime.withDatabaseLease(registration) { store ->
                            val current = store.findOccurrenceById(stored.id) ?: return@withDatabaseLease
                            // The transition also passes STARTING as the expected source state,
                            // and only occurrences still in STARTING are transitioned.
                            if (current.status == OccurrenceState.STARTING) {
                                // Any failure of the transition is swallowed, so the wait goes on
                                // with the next state.
                                scope.runCatching {
                                    store.transitionOccurrence(
                                        current.id,
                                        OccurrenceState.STARTING,
                                        AutomationOccurrenceTransition(
                                            target = OccurrenceState.RUNNING,
                                            runRequestId = state.request.runRequestId,
                                            runRelativePath = state.runPath?.let { path ->
                                                scope.runCatching {
                                                    // For example, project `C:\p` and run path
                                                    // `C:\p\runs\a` give `runs/a`. If relativizing
                                                    // throws, the path is stored as null.
                                                    File(registration.projectLocation)
                                                        .toPath()
                                                        .relativize(File(path).toPath())
                                                        .toString()
                                                        .replace('\\', '/')
                                                }.getOrNull()
                                            },
                                            runId = state.runId,
                                            workflowRevision = state.workflowRevision,
                                        ),
                                    )
                                }
                            }
                        }
                        // Returning false keeps collecting until a final status arrives.
                        false
                    }
                    else -> false
                }
            }
        } catch (error: CancellationException) {
            // NonCancellable lets the suspending release run inside an already cancelled
            // coroutine.
            withContext(NonCancellable) {
                runtime.releaseForRetry(occurrence, logFailure = false, error)
            }
            throw error
        } catch (error: Throwable) {
            // The error is not rethrown, so `run` returns normally after the release.
            runtime.logger.error(error) { "Could not finalize Automation occurrence ${stored.id}" }
            runtime.releaseForRetry(occurrence, logFailure = true, error)
        } finally {
            // The job is cancelled on success, on failure and on cancellation alike.
            job.cancel()
        }
    }
}
