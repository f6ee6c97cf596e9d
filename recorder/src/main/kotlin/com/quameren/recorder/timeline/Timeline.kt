package com.quameren.recorder.timeline

import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.Recording
import com.quameren.recorder.UiTarget

enum class StepKind { CLICK, TYPE, SHORTCUT, SCROLL_BURST, APP_SWITCH, MARKER, IDLE }

data class ScreenPoint(val x: Double, val y: Double)

/** A span of narration in session time. */
data class NarrationRef(val startMs: Long, val endMs: Long, val text: String)

/** One numbered action of a recording, with what the user said around it. */
data class Step(
    /** Stable across rebuilds of the same recording (kind and start time). */
    val id: String,
    /** 1-based position in the timeline. */
    val number: Int,
    val kind: StepKind,
    /** The event that began the step. */
    val event: RecorderEvent,
    val tStartMs: Long,
    val tEndMs: Long,
    val app: String? = null,
    val windowTitle: String? = null,
    val target: UiTarget? = null,
    val cursor: ScreenPoint? = null,
    val button: String? = null,
    val clickCount: Int? = null,
    /** Typed text; null for secure fields and for other kinds. */
    val typedText: String? = null,
    /** Typing went into a secure (password) field. */
    val secure: Boolean = false,
    val shortcut: String? = null,
    val markerLabel: String? = null,
    val narration: List<NarrationRef> = emptyList(),
    /** Frame file (in the frames folder) showing the step. */
    val frame: String? = null,
    /** Frame file showing the screen just before it. */
    val beforeFrame: String? = null,
) {
    val t: Long get() = tStartMs
}

/** A group of steps that belong together (one app, no long gap). */
data class Moment(
    val id: String,
    /** 1-based. */
    val index: Int,
    val t: Long,
    val endMs: Long,
    val stepIds: List<String>,
    val narration: List<NarrationRef>,
    val app: String? = null,
)

/** The steps, narration and moments of one recording. */
data class Timeline(
    val recordingId: String,
    val durationMs: Long,
    val steps: List<Step>,
    val narration: List<NarrationRef>,
    val moments: List<Moment> = emptyList(),
) {
    companion object {
        fun build(recording: Recording): Timeline = TimelineBuilder.build(recording)
    }
}
