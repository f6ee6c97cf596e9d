/*
 * Holds one destination together with the session and the dashboard's shared state holders, so
 * that a dashboard reload for that destination can run later as a suspending call. runSuspend
 * passes every holder to loadDashboardData unchanged and adds the destination's destinationId as
 * the last argument.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardProjectSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease

internal class LoadDestinationLambda(
    private val destination: HostedDashboardDestination,
    private val session: DashboardProjectSession,
    private val isBusy: MutableState<Boolean>,
    private val destinations: MutableState<List<HostedDashboardDestination>>,
    private val versionText: MutableState<String?>,
    private val releases: MutableState<List<HostedDashboardRelease>>,
    private val isReady: MutableState<Boolean>,
) {
    suspend fun runSuspend() {
        loadDashboardData(
            session,
            isBusy,
            destinations,
            versionText,
            releases,
            isReady,
            destination.destinationId,
        )
    }
}
