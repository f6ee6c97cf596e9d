/*
 * Asks the session's scheduler for a destination's outcome, clears the version text and selected
 * release on the Main dispatcher, then reloads the dashboard with that destination's id
 * preselected. Each step waits for the one before it, so an exception from fetchOutcome stops the
 * flow before these state holders are touched.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the scheduler for a destination, clears the selection and reloads the dashboard.

internal class SelectDestinationFlow(
    private val dashboard: DashboardSession,
    private val destination: HostedDashboardDestination,
    private val versionText: MutableState<String?>,
    private val selectedRelease: MutableState<HostedDashboardReleaseReview?>,
    private val loading: MutableState<Boolean>,
    private val destinations: MutableState<List<HostedDashboardDestination>>,
    private val statusText: MutableState<String?>,
    private val releases: MutableState<List<HostedDashboardRelease>>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        dashboard.scheduler.fetchOutcome(destination)
        // The clear finishes before the reload starts, so the reload never sees a stale selected
        // release from this flow.
        withContext(Dispatchers.Main) { ClearSelectionJob(versionText, selectedRelease).runSuspend(this) }
        // The reload gets statusText in its versionText slot, while the clear above wrote to
        // versionText itself, so the two texts are set separately.
        loadDashboardData(
            dashboard = dashboard,
            loading = loading,
            destinations = destinations,
            versionText = statusText,
            releases = releases,
            busy = busy,
            selectDestinationId = destination.destinationId,
        )
    }
}
