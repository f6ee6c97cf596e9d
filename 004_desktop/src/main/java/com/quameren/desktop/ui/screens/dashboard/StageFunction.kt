/*
 * Binds the session, a coroutine scope and the release screen's shared state holders once, so the
 * UI can start staging with only a destination and a candidate. onStage forwards all of them, in
 * this order, to the top-level stage function.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.DashboardProjectSession
import com.quameren.desktop.dashboard.DashboardPublicationCandidate
import com.quameren.desktop.dashboard.DashboardPublicationStatus
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import com.quameren.desktop.dashboard.ReleaseState
import kotlinx.coroutines.CoroutineScope

internal class StageFunction(
    private val session: DashboardProjectSession,
    private val scope: CoroutineScope,
    private val stage: MutableState<ReleaseState?>,
    private val review: MutableState<HostedDashboardReleaseReview?>,
    private val text: MutableState<String?>,
    private val versionText: MutableState<String?>,
    private val filter: MutableState<DashboardFilter?>,
    private val publicationStatus: MutableState<DashboardPublicationStatus>,
) {
    /**
     * onStage is not a suspend function, so plain UI callbacks can call it. The stored scope is
     * passed to stage along with the states.
     */
    fun onStage(destination: HostedDashboardDestination, candidate: DashboardPublicationCandidate) {
        stage(session, scope, stage, review, text, versionText, filter, publicationStatus, destination, candidate)
    }
}
