/*
 * Deploys a release to a destination through the session's scheduler, then shows that
 * destination's public URL and clears the selected release on the Main dispatcher. Finally it
 * reloads the dashboard with the destination's id preselected. The steps run strictly in sequence,
 * so a thrown deploy leaves these state holders untouched and skips the reload.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deploys a release to a destination, then reloads the dashboard for that destination.

internal class SelectDestinationReleaseFlow(
    private val dashboard: DashboardSession,
    private val destination: HostedDashboardDestination,
    private val release: HostedDashboardRelease,
    private val versionText: MutableState<String?>,
    private val selectedRelease: MutableState<HostedDashboardReleaseReview?>,
    private val loading: MutableState<Boolean>,
    private val destinations: MutableState<List<HostedDashboardDestination>>,
    private val statusText: MutableState<String?>,
    private val releases: MutableState<List<HostedDashboardRelease>>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        dashboard.scheduler.deployRelease(destination, release)
        // Only the state writes move to the Main dispatcher; deployRelease before them and the
        // reload after them run on the caller's context.
        withContext(Dispatchers.Main) {
            ApplyDestinationUrlJob(destination, versionText, selectedRelease).runSuspend(this)
        }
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
