/*
 * Resets both the version text and the selected release to null. SelectDestinationFlow runs it on
 * the Main dispatcher after the scheduler's fetchOutcome call returns.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import kotlinx.coroutines.CoroutineScope

// Runs the clear selection coroutine in a standalone class.

internal class ClearSelectionJob(
    private val versionText: MutableState<String?>,
    private val selectedRelease: MutableState<HostedDashboardReleaseReview?>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        setVersionText(versionText, null)
        setConfigState(selectedRelease, null)
    }
}
