/*
 * Publishes a reviewed release through the session's scheduler and records the result with the
 * session's automation, then updates UI state and reloads. The order matters: the publish call
 * comes first, the success record and the Main-dispatcher state writes follow only if it returns,
 * and the reload comes last, aimed at the review's destination.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Publishes a reviewed release, then reloads the dashboard for its destination.

internal class PublishReleaseLoader(
    private val dashboard: DashboardSession,
    private val review: HostedDashboardReleaseReview,
    private val versionText: MutableState<String?>,
    private val selectedRelease: MutableState<HostedDashboardReleaseReview?>,
    private val loading: MutableState<Boolean>,
    private val destinations: MutableState<List<HostedDashboardDestination>>,
    private val statusText: MutableState<String?>,
    private val releases: MutableState<List<HostedDashboardRelease>>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        // Failures are recorded before being rethrown.
        runCatching { dashboard.scheduler.resolveResult(review) }.onFailure {
            // The error is tagged with the label "publish". Because getOrThrow then rethrows it,
            // recordSuccess, the state writes and the reload never run after a failed publish.
            dashboard.automation.recordFailure("publish", it)
        }.getOrThrow()
        dashboard.automation.recordSuccess()
        // Only this step is switched onto the Main dispatcher; the reload that follows runs back
        // on the caller's context.
        withContext(Dispatchers.Main) { ClearReleaseUrlJob(review, versionText, selectedRelease).runSuspend(this) }
        loadDashboardData(
            dashboard = dashboard,
            loading = loading,
            destinations = destinations,
            versionText = statusText,
            releases = releases,
            busy = busy,
            selectDestinationId = review.destination.destinationId,
        )
    }
}
