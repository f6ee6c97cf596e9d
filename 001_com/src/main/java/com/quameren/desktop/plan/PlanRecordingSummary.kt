package com.quameren.desktop.plan

import java.time.Instant

/** Summary of one recording. */
data class PlanRecordingSummary(
    val recordingId: String,
    val startedAt: Instant?,
    val durationMs: Long?,
    val momentCount: Int?,
    val voiceOnly: Boolean,
    val hasNarration: Boolean,
    val hasTranscript: Boolean,
    val incomplete: Boolean,
    val apps: List<String>,
)

/** A recording of the list, as the list rows (RecordingItemContent) take it. */
typealias Recording2 = PlanRecordingSummary
