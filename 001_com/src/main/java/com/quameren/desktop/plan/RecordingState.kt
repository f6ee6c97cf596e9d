/*
 * Describes each stage of a recording as one of a closed set of states, from idle and countdown
 * through active, stopping and processing to failure. Only Active keeps timing data. It works out
 * elapsed time from its start time and its pause bookkeeping, and leaves out paused time.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.RecordingSession

internal sealed interface RecordingState {
    data object Idle : RecordingState

    data object Checking : RecordingState

    data class Countdown(
        val seconds: Int,
        val voiceOnly: Boolean,
    ) : RecordingState

    data class Active(
        val recordingId: String,
        @JvmField val startedAtMs: Long,
        val paused: Boolean,
        val stats: RecordingSession.LiveStats,
        @JvmField val reRecordOf: ReRecordTarget?,
        val voiceOnly: Boolean = false,
        /** Non-null while paused; elapsed is frozen at this instant. */
        val pausedAtMs: Long? = null,
        /** Total paused time, excluded from [elapsedMs]. */
        val pausedTotalMs: Long = 0L,
    ) : RecordingState {
        /**
         * For example, with startedAtMs 1000, pausedAtMs 6000 and pausedTotalMs 2000, the result
         * is 3000 for any nowMs. If nowMs is earlier than startedAtMs, the result is clamped to
         * zero.
         */
        fun elapsedMs(nowMs: Long): Long {
            val effectiveNow = pausedAtMs ?: nowMs
            return (effectiveNow - startedAtMs - pausedTotalMs).coerceAtLeast(0L)
        }
    }

    data object Stopping : RecordingState

    /** [progress] is `null` while indeterminate. */
    data class Processing(
        val recordingId: String,
        val label: String,
        val progress: Float?,
    ) : RecordingState

    data class Failed(val message: String) : RecordingState
}
