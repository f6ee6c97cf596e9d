package com.quameren.desktop.plan

import com.quameren.recorder.timeline.Moment
import java.io.File
import java.time.Instant

/** Everything needed to review the moments of one recording. */
data class PlanRecordingView(
    val recordingId: String,
    val moments: List<Moment>,
    val framesDir: File,
    val durationMs: Long,
    val startedAt: Instant?,
    val voiceOnly: Boolean,
    val hasAudio: Boolean,
    val hasTranscript: Boolean,
    val note: String?,
    val incomplete: Boolean,
    /** Moment to open first; null when none is singled out. */
    val focusMomentId: String? = null,
) {
    /** The recording folder, where the timeline's moment rows read their steps and frames. */
    fun currentFile(): File = framesDir.parentFile

    /** The moment in focus, which its row marks. */
    fun currentId(): String? = focusMomentId
}

/** The open recording as the timeline's moment rows (MomentItemContent) take it. */
typealias TimeFormatter = PlanRecordingView
