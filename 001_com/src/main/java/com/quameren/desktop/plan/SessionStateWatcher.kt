/*
 * Collects the session's state flow and turns each state into a view model call. Recording and
 * Paused rebuild the recording UI state from the live stats plus the id, duration and target fixed
 * at construction, and differ only in the paused flag. Stopped and Failed pass the finished
 * recording and the same target on, with Failed adding its error message. runCollectState suspends
 * for as long as the flow keeps emitting.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.RecordingSession

/** Forwards every [RecordingSession.SessionState] change into the view model's UI state. `Stopping`
 * sets the stopping state and restores the window straight away; `Stopped` and `Failed` hand the
 * recording to [PlanViewModel.finishRecording]. */
internal class SessionStateWatcher(
    private val session: RecordingSession,
    private val viewModel: PlanViewModel,
    private val target: ReRecordTarget?,
    private val recordingId: String,
    private val durationMs: Long,
) {
    suspend fun runCollectState() {
        session.state.collect { result ->
            when (result) {
                is RecordingSession.SessionState.Recording -> viewModel.setState(
                    viewModel.recordingState(
                        recordingId,
                        durationMs,
                        target,
                        paused = false,
                        stats = result.stats,
                    ),
                )
                is RecordingSession.SessionState.Paused -> viewModel.setState(
                    viewModel.recordingState(
                        recordingId,
                        durationMs,
                        target,
                        paused = true,
                        stats = result.stats,
                    ),
                )
                RecordingSession.SessionState.Stopping -> {
                    viewModel.setState(PlanUiState.Stopping)
                    viewModel.actions.tryEmit(RecordingAction.RESTORE_APP)
                }
                is RecordingSession.SessionState.Stopped -> viewModel.finishRecording(result.recording, target, null)
                is RecordingSession.SessionState.Failed -> viewModel.finishRecording(result.recording, target, result.error.message)
                // Idle leaves the current UI state exactly as it is.
                RecordingSession.SessionState.Idle -> Unit
            }
        }
    }
}
