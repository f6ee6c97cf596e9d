/*
 * Refreshes the session's scheduler and then resets the dashboard's shared state. The busy flag is
 * turned off, both lists are emptied, and the text, the review and the version text are set to
 * null.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardProjectSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ResetOnMainLambda(
    private val session: DashboardProjectSession,
    private val isBusy: MutableState<Boolean>,
    private val destinations: MutableState<List<HostedDashboardDestination>>,
    private val text: MutableState<String?>,
    private val config: MutableState<HostedDashboardReleaseReview?>,
    private val releases: MutableState<List<HostedDashboardRelease>>,
    private val versionText: MutableState<String?>,
) {
    suspend fun runSuspend() {
        session.scheduler.refresh()
        // The state writes switch to the Main dispatcher so that Compose state changes happen on
        // the UI thread. If refresh throws, this block never runs and the old state remains.
        withContext(Dispatchers.Main) {
            isBusy.value = false
            destinations.value = emptyList()
            text.value = null
            config.value = null
            releases.value = emptyList()
            versionText.value = null
        }
    }
}
