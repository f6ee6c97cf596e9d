package com.quameren.desktop.plan

import androidx.lifecycle.viewModelScope
import com.quameren.recorder.RecordingSession
import kotlinx.coroutines.launch

/** Launches [RecordingSession.stop] on the view model's own scope, ignoring any failure. */
internal class StopSessionLauncher(
    private val viewModel: PlanViewModel,
    private val session: RecordingSession,
) {
    suspend fun launchStopJob() {
        // Returns once the job is launched. The stop is not awaited and runs on until the view
        // model scope ends.
        viewModel.viewModelScope.launch { runCatching { session.stop() } }
    }
}
