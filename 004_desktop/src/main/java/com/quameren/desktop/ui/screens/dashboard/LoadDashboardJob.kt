/*
 * Starts a plain dashboard reload by forwarding its session and state holders to
 * loadDashboardData. Unlike the three flow classes, it does no scheduler work first, and it passes
 * its own version text state rather than a status text.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import kotlinx.coroutines.CoroutineScope

// Runs the dashboard load coroutine in a standalone class.

internal class LoadDashboardJob(
    private val dashboard: DashboardSession,
    private val loading: MutableState<Boolean>,
    private val destinations: MutableState<List<HostedDashboardDestination>>,
    private val versionText: MutableState<String?>,
    private val releases: MutableState<List<HostedDashboardRelease>>,
    private val busy: MutableState<Boolean>,
) {
    // Loads the dashboard without preselecting a destination.
    suspend fun runSuspend(scope: CoroutineScope) {
        // A null selectDestinationId sets this load apart from the reloads after a deploy, fetch
        // or publish, which pass the id of the destination they acted on.
        loadDashboardData(
            dashboard = dashboard,
            loading = loading,
            destinations = destinations,
            versionText = versionText,
            releases = releases,
            busy = busy,
            selectDestinationId = null,
        )
    }
}
