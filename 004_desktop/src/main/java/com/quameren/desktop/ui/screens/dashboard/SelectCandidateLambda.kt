/*
 * Stores the chosen review, which may be null, in the review state through setConfigState, and
 * then sets the version text to null.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview

internal class SelectCandidateLambda(
    private val review: HostedDashboardReleaseReview?,
    private val reviewState: MutableState<HostedDashboardReleaseReview?>,
    private val versionText: MutableState<String?>,
) {
    suspend fun runSuspend() {
        setConfigState(reviewState, review)
        setVersionText(versionText, null)
    }
}
