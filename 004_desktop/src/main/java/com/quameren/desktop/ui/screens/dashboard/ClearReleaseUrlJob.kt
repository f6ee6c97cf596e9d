/*
 * Does the same two writes as ApplyDestinationUrlJob, but takes the URL from the review's
 * destination. PublishReleaseLoader runs it on the Main dispatcher once a publish has returned and
 * been recorded as a success.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import kotlinx.coroutines.CoroutineScope

// Shows the reviewed destination's public URL and clears the selected release.

internal class ClearReleaseUrlJob(
    private val review: HostedDashboardReleaseReview,
    private val versionText: MutableState<String?>,
    private val selectedRelease: MutableState<HostedDashboardReleaseReview?>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        setVersionText(versionText, review.destination.publicUrl)
        setConfigState(selectedRelease, null)
    }
}
