package com.quameren.recorder.timeline

import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.Recording

/**
 * Turns a recording's events and transcript into numbered steps: clicks, typing bursts,
 * shortcuts, scroll bursts, app switches and markers, plus idle steps for narration that
 * comes after a long gap with no action.
 */
object TimelineBuilder {
    /** Typing or scrolling this close to the previous event continues the same step. */
    const val TYPE_GAP_MS = 1_500L
    const val SCROLL_GAP_MS = 1_000L
    /** Narration starting this long after the last step ends gets an idle step of its own. */
    const val IDLE_GAP_MS = 8_000L
    /** Narration starting this shortly before an action belongs to that action. */
    const val NARRATION_LEAD_MS = 1_000L
    /** A frame up to this long after a step shows its result. */
    const val FRAME_AFTER_MS = 2_000L

    fun build(recording: Recording): Timeline {
        val events = recording.events.sortedBy { it.t }
        val frames = events.filterIsInstance<RecorderEvent.Frame>()
        val actions = actionSteps(events).map { withFrames(it, frames) }
        val narration = recording.transcript?.segments.orEmpty()
            .map { NarrationRef(it.startMs, it.endMs, it.text.trim()) }
            .filter { it.text.isNotEmpty() }
            .sortedBy { it.startMs }
        val steps = number(attachNarration(actions, narration))
        val durationMs = maxOf(recording.durationMs, steps.maxOfOrNull { it.tEndMs } ?: 0L)
        val base = Timeline(recording.manifest.recordingId, durationMs, steps, narration)
        return base.copy(moments = MomentBuilder.build(base, events))
    }

    private fun actionSteps(events: List<RecorderEvent>): List<Step> {
        val steps = mutableListOf<Step>()
        var app: String? = null
        var window: String? = null
        fun step(kind: StepKind, e: RecorderEvent) =
            Step(id = "", number = 0, kind = kind, event = e, tStartMs = e.t, tEndMs = e.t, app = app, windowTitle = window)

        for (e in events) {
            val last = steps.lastOrNull()
            when (e) {
                is RecorderEvent.App -> {
                    val name = e.appName ?: e.bundleId
                    val switched = app != null && name != null && name != app
                    if (name != null) app = name
                    window = e.windowTitle ?: window.takeUnless { switched }
                    if (switched) steps += step(StepKind.APP_SWITCH, e)
                }
                is RecorderEvent.Click -> steps += step(StepKind.CLICK, e).copy(
                    target = e.target,
                    cursor = ScreenPoint(e.x, e.y),
                    button = e.button,
                    clickCount = e.clickCount,
                    frame = e.frame,
                    beforeFrame = e.beforeFrame,
                )
                is RecorderEvent.Typed ->
                    if (last != null && last.kind == StepKind.TYPE && e.t - last.tEndMs <= TYPE_GAP_MS &&
                        last.secure == e.secure && last.target == e.target
                    ) {
                        steps[steps.lastIndex] = last.copy(tEndMs = e.t, typedText = typeInto(last.typedText, e))
                    } else {
                        steps += step(StepKind.TYPE, e).copy(target = e.target, secure = e.secure, typedText = typeInto(null, e))
                    }
                is RecorderEvent.Shortcut -> steps += step(StepKind.SHORTCUT, e).copy(shortcut = e.keys, target = e.target)
                is RecorderEvent.Scroll ->
                    if (last != null && last.kind == StepKind.SCROLL_BURST && e.t - last.tEndMs <= SCROLL_GAP_MS) {
                        steps[steps.lastIndex] = last.copy(tEndMs = e.t)
                    } else {
                        steps += step(StepKind.SCROLL_BURST, e).copy(cursor = ScreenPoint(e.x, e.y))
                    }
                is RecorderEvent.Marker -> steps += step(StepKind.MARKER, e).copy(markerLabel = e.label)
                else -> Unit
            }
        }
        return steps
    }

    /** Appends typed text; a backspace removes the last character. Secure typing keeps nothing. */
    private fun typeInto(text: String?, e: RecorderEvent.Typed): String? {
        if (e.secure) return null
        val out = StringBuilder(text.orEmpty())
        for (c in e.text.orEmpty()) if (c == '\b') { if (out.isNotEmpty()) out.setLength(out.length - 1) } else out.append(c)
        return out.toString()
    }

    private fun withFrames(step: Step, frames: List<RecorderEvent.Frame>): Step {
        val after = step.frame
            ?: frames.firstOrNull { it.t >= step.tEndMs && it.t - step.tEndMs <= FRAME_AFTER_MS }?.file
            ?: frames.lastOrNull { it.t <= step.tEndMs }?.file
        val before = step.beforeFrame
            ?: if (step.kind == StepKind.CLICK) frames.lastOrNull { it.t < step.tStartMs }?.file?.takeIf { it != after } else null
        return step.copy(frame = after, beforeFrame = before)
    }

    private fun attachNarration(actions: List<Step>, narration: List<NarrationRef>): List<Step> {
        val out = mutableListOf<Step>()
        val attached = mutableMapOf<Int, MutableList<NarrationRef>>()
        val ends = mutableMapOf<Int, Long>()
        var next = 0
        fun add(step: Step): Int {
            out += step
            ends[out.lastIndex] = step.tEndMs
            return out.lastIndex
        }
        for (n in narration) {
            while (next < actions.size && actions[next].tStartMs <= n.startMs) add(actions[next++])
            val upcoming = actions.getOrNull(next)
            val index = when {
                upcoming != null && upcoming.tStartMs - n.startMs <= NARRATION_LEAD_MS -> add(actions[next++])
                out.isNotEmpty() && n.startMs - ends.getValue(out.lastIndex) < IDLE_GAP_MS -> out.lastIndex
                else -> add(
                    Step(
                        id = "", number = 0, kind = StepKind.IDLE, event = RecorderEvent.Idle(n.startMs),
                        tStartMs = n.startMs, tEndMs = n.startMs, app = out.lastOrNull()?.app,
                        windowTitle = out.lastOrNull()?.windowTitle, frame = out.lastOrNull()?.frame,
                    ),
                )
            }
            attached.getOrPut(index) { mutableListOf() } += n
            ends[index] = maxOf(ends.getValue(index), n.endMs)
        }
        while (next < actions.size) add(actions[next++])
        return out.mapIndexed { i, step ->
            val said = attached[i].orEmpty()
            if (step.kind == StepKind.IDLE) step.copy(narration = said, tEndMs = ends.getValue(i)) else step.copy(narration = said)
        }
    }

    private fun number(steps: List<Step>): List<Step> {
        val used = mutableSetOf<String>()
        return steps.mapIndexed { i, step ->
            val base = "${step.kind.name.lowercase()}-${step.tStartMs}"
            var id = base
            var n = 2
            while (!used.add(id)) id = "$base-${n++}"
            step.copy(id = id, number = i + 1)
        }
    }
}
