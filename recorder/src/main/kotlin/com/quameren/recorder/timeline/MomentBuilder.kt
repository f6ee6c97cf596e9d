package com.quameren.recorder.timeline

import com.quameren.recorder.RecorderEvent

/**
 * Groups a timeline's steps into moments. A new moment starts at an app switch, a marker, an
 * idle step (and the step after it), after a gap of more than [GAP_MS], or when the current one
 * holds [MAX_STEPS] steps.
 */
object MomentBuilder {
    const val GAP_MS = 5_000L
    const val MAX_STEPS = 6

    fun build(source: Timeline, events: List<RecorderEvent>): List<Moment> {
        val apps = events.filterIsInstance<RecorderEvent.App>().sortedBy { it.t }
        val groups = mutableListOf<MutableList<Step>>()
        for (step in source.steps) {
            val current = groups.lastOrNull()
            val previous = current?.last()
            val split = current == null ||
                step.kind == StepKind.APP_SWITCH || step.kind == StepKind.MARKER || step.kind == StepKind.IDLE ||
                previous!!.kind == StepKind.IDLE ||
                step.tStartMs - current.maxOf { it.tEndMs } > GAP_MS ||
                current.size >= MAX_STEPS
            if (split) groups += mutableListOf(step) else current += step
        }
        return groups.mapIndexed { i, steps ->
            val first = steps.first()
            Moment(
                id = "moment-${first.id}",
                index = i + 1,
                t = first.tStartMs,
                endMs = steps.maxOf { maxOf(it.tEndMs, it.narration.maxOfOrNull { n -> n.endMs } ?: 0L) },
                stepIds = steps.map { it.id },
                narration = steps.flatMap { it.narration }.sortedBy { it.startMs },
                app = first.app ?: apps.lastOrNull { it.t <= first.tStartMs }?.let { it.appName ?: it.bundleId },
            )
        }
    }
}
