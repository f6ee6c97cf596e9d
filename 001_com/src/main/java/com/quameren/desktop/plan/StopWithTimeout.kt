package com.quameren.desktop.plan

import com.quameren.recorder.Recording
import com.quameren.recorder.RecordingSession
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the stop coroutine for [session] within [timeoutMs].
 *
 * @return the resulting [Recording], or null if [timeoutMs] elapses first.
 */
internal suspend fun stopWithTimeout(
    timeoutMs: Long,
    activeRecording: ActiveRecording,
    session: RecordingSession,
    viewModel: PlanViewModel,
): Recording? = withTimeoutOrNull(timeoutMs) {
    // Runs inside the timeout block, so expiry cancels the stop and the function returns null.
    StopSessionCoroutine(activeRecording, session, viewModel).runSuspend(this)
}
