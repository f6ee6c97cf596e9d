/*
 * Runs one marketplace workflow add as a suspending call. It records a start event, passes the
 * listing's catalog entry to the injected install function, then branches on the outcome it
 * returns. A successful add records a completion event, raises the shared workflow and installed
 * counters, and publishes the added name with its setup checklist through lastAdded. A reported
 * failure or a thrown error records a failure event and shows a snackbar message. Cancellation is
 * passed through, and the listing's flow id is removed from the shared pending list whichever way
 * the call ends.
 */
package com.quameren.desktop.ui.screens.library

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.domain.marketplace.MarketplaceWorkflowListing
import com.quameren.desktop.domain.marketplace.WorkflowInstallOutcome
import com.quameren.desktop.domain.marketplace.WorkflowInstallOutcome.WorkflowInstallAdded
import com.quameren.desktop.domain.marketplace.WorkflowInstallOutcome.WorkflowInstallFailed
import com.quameren.desktop.domain.marketplace.WorkflowSetupChecklist

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

/**
 * Adds a marketplace workflow, reports the outcome to analytics and the snackbar,
 * and always clears the workflow's pending mark when done.
 */
internal class AddWorkflowJob(
    private val tracker: AnalyticsTracker,
    private val listing: MarketplaceWorkflowListing,
    private val install: suspend (entry: CatalogWorkflowEntry) -> WorkflowInstallOutcome,
    private val pending: SnapshotStateList<String>,
    private val workflowCount: MutableState<Int>,
    private val installedCount: MutableState<Int>,
    private val lastAdded: MutableState<Pair<String, WorkflowSetupChecklist>?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    /**
     * Callers run the job by invoking the object directly. The finally block runs on every exit
     * path, including cancellation and errors thrown by the tracker, so the pending mark is
     * cleared in each case.
     */
    suspend operator fun invoke() {
        val entry = listing.entry
        try {
            // This call sits inside the try, so an error from the start event also takes the
            // unexpected-failure path and still clears pending. The dependency count here is the
            // catalog entry's worker count, which can differ from the checklist count sent on
            // completion.
            tracker.track(
                AnalyticsEvent.MARKETPLACE_WORKFLOW_ADD_STARTED,
                mapOf(
                    AnalyticsKey.FLOW_ID.keyed(listing.flowId),
                    AnalyticsKey.WORKFLOW_PACKAGE_VERSION.keyed(entry.latestVersion),
                    AnalyticsKey.DEPENDENCY_COUNT.keyed(entry.workers.size),
                    AnalyticsKey.WORKER_CATEGORY.keyed(entry.category),
                ),
            )
            // The returned outcome picks the branch, and any exception thrown by the install
            // function is handled by the catch blocks below.
            when (val result = install(entry)) {
                is WorkflowInstallAdded -> {
                    val checklist = result.checklist
                    // DEPENDENCY_DOWNLOAD_COUNT counts only dependencies whose outcome equals the
                    // string downloaded. For example, a checklist with three dependencies, two of
                    // them downloaded, sends 3 and 2.
                    tracker.track(
                        AnalyticsEvent.MARKETPLACE_WORKFLOW_ADD_COMPLETED,
                        mapOf(
                            AnalyticsKey.FLOW_ID.keyed(listing.flowId),
                            AnalyticsKey.WORKFLOW_PACKAGE_VERSION.keyed(entry.latestVersion),
                            AnalyticsKey.DEPENDENCY_COUNT.keyed(checklist.dependencies.size),
                            AnalyticsKey.DEPENDENCY_DOWNLOAD_COUNT.keyed(
                                checklist.dependencies.count { dep -> dep.outcome == "downloaded" },
                            ),
                            AnalyticsKey.REQUIRED_CREDENTIAL_COUNT.keyed(checklist.requiredCredentials.size),
                            AnalyticsKey.SAMPLE_FILE_COUNT.keyed(entry.sampleFileCount),
                            AnalyticsKey.RESULT.keyed("added"),
                        ),
                    )
                    // Both counters rise by one for each successful add only, so a failed, thrown
                    // or cancelled add leaves them unchanged.
                    workflowCount.value += 1
                    installedCount.value += 1
                    // lastAdded becomes a pair of the entry's display name and the checklist, and
                    // replaces any earlier pair.
                    lastAdded.value = entry.displayName to checklist
                }

                is WorkflowInstallFailed -> {
                    tracker.track(
                        AnalyticsEvent.MARKETPLACE_WORKFLOW_ADD_FAILED,
                        mapOf(
                            AnalyticsKey.FLOW_ID.keyed(listing.flowId),
                            AnalyticsKey.FAILED_STAGE.keyed(result.failedStage),
                            AnalyticsKey.REASON.keyed(result.reason),
                        ),
                    )
                    // The snackbar shows only the first line of the reason, while analytics gets
                    // the full reason. For example, a reason of "timeout\ndetails" is shown as
                    // "Couldn't add the workflow: timeout".
                    showSnackbarMessage(
                        scope,
                        snackbarHostState,
                        "Couldn't add the workflow: ${result.reason.lineSequence().first()}",
                    )
                }
            }
        } catch (cancellation: CancellationException) {
            // Rethrowing lets coroutine cancellation keep propagating instead of being reported as
            // a failed add, and the finally block still runs.
            throw cancellation
        } catch (throwable: Throwable) {
            // Thrown errors are reported to analytics with fixed stage and reason values. The
            // exception's message goes only to the snackbar, and the text unexpected error is used
            // when the message is null.
            tracker.track(
                AnalyticsEvent.MARKETPLACE_WORKFLOW_ADD_FAILED,
                mapOf(
                    AnalyticsKey.FLOW_ID.keyed(listing.flowId),
                    AnalyticsKey.FAILED_STAGE.keyed("unexpected"),
                    AnalyticsKey.REASON.keyed("unexpected_error"),
                ),
            )
            showSnackbarMessage(
                scope,
                snackbarHostState,
                "Couldn't add the workflow: ${throwable.message ?: "unexpected error"}",
            )
        } finally {
            // remove drops the first matching id, and it changes nothing if the id is absent.
            pending.remove(listing.flowId)
        }
    }
}
