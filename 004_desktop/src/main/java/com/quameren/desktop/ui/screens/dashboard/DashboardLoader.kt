/*
 * Runs the destination setup for a publication through the session scheduler and writes the
 * outcome into Compose state. Progress stages go to releaseState as they arrive. The final review
 * and its message are written together on the main dispatcher once configureDestination returns.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState

import com.quameren.desktop.dashboard.DashboardPublicationCandidate
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardReleaseReview
import com.quameren.desktop.dashboard.ReleaseState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DashboardLoader(
    private val dashboard: DashboardSession,
    private val publication: DashboardPublicationCandidate,
    private val destination: HostedDashboardDestination,
    private val scope: CoroutineScope,
    private val releaseState: MutableState<ReleaseState?>,
    private val reviewState: MutableState<HostedDashboardReleaseReview?>,
    private val messageState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Each reported stage is pushed to the UI state from a separate coroutine on the given scope.
        val review = dashboard.scheduler.configureDestination(publication, destination) { stage ->
            scope.launch { releaseState.value = stage }
        }
        // Both writes happen only after the suspend call finishes, so reviewState and messageState
        // change together, once per invocation.
        withContext(Dispatchers.Main) {
            reviewState.value = review
            messageState.value = review.message
        }
    }
}
