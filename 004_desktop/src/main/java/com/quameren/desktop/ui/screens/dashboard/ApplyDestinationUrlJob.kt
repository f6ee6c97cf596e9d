/*
 * Writes a destination's public URL into the version text and clears the selected release.
 * SelectDestinationReleaseFlow runs this on the Main dispatcher after its deployRelease call
 * returns.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import kotlinx.coroutines.CoroutineScope

// Runs the apply destination URL coroutine in a standalone class.

internal class ApplyDestinationUrlJob(
    private val destination: HostedDashboardDestination,
    private val versionText: MutableState<String?>,
    private val selectedRelease: MutableState<HostedDashboardReleaseReview?>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        setVersionText(versionText, destination.publicUrl)
        setConfigState(selectedRelease, null)
    }
}
