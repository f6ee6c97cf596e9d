/*
 * Turns timeline steps into one-line plain-text summaries: formatReviewedStep joins a numbered
 * timestamp, app, window title, the action text from formatAction and any narration with " · ",
 * and user-supplied strings pass through condense to flatten whitespace and cap length.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.timeline.Step
import com.quameren.recorder.timeline.StepKind

/**
 * Formats reviewed steps as short plain-text lines. User-controlled strings
 * are collapsed to one line and length-capped.
 */
object PlanStepFormatter {

    fun formatReviewedStep(step: ReviewedStep): String {
        val parts = buildList {
            add("#${step.number} [${formatDuration(step.step.t)}]")
            step.step.app?.let { add(it) }
            step.step.windowTitle?.takeIf { it.isNotBlank() }?.let { add(condense(it, 70)) }
            add(formatAction(step.step, step.typedText))
            // The narration list decides whether the part appears, but narrationText is what gets
            // printed.
            if (step.narration.isNotEmpty()) {
                add("said: \"${condense(step.narrationText, 400)}\"")
            }
        }
        return parts.joinToString(" · ")
    }

    /** Render one step's action as readable text — app/window are added by [formatReviewedStep], not here. */
    fun formatAction(step: Step, typedText: String?): String {
        val label = step.target?.label?.let { condense(it, 60) }
        val role = step.target?.role
        // Yields text such as ` "Save" (button)`, and stays empty when there is no label even if a
        // role exists.
        val target = if (label != null) " \"$label\"" + (role?.let { " ($it)" } ?: "") else ""
        return when (step.kind) {
            StepKind.CLICK -> {
                val kind = when {
                    (step.clickCount ?: 1) >= 2 -> "double-click"
                    step.button == "right" -> "right-click"
                    else -> "click"
                }
                // Coordinates are cut to integers and shown only when no labelled target exists.
                val fallbackAt = step.cursor?.let { " at (${it.x.toInt()}, ${it.y.toInt()})" } ?: ""
                "$kind${if (target.isNotEmpty()) target else fallbackAt}"
            }
            // Secure fields never show typed characters, only a marker.
            StepKind.TYPE -> if (step.secure) {
                "type (hidden: password field)$target"
            } else if (typedText != null) {
                val into = if (label != null) " in \"$label\"" else ""
                "type \"${condense(typedText, 120)}\"$into"
            } else {
                "type$target"
            }
            StepKind.SHORTCUT -> "press ${step.shortcut ?: "keys"}${if (label != null) " in \"$label\"" else ""}"
            StepKind.SCROLL_BURST -> "scroll"
            StepKind.APP_SWITCH -> "switch to ${step.app ?: "app"}"
            StepKind.MARKER -> "MARK \"${condense(step.markerLabel.orEmpty(), 80)}\""
            StepKind.IDLE -> "(no action; the user explains)"
        }
    }

    fun formatDuration(ms: Long): String {
        // Integer division drops leftover milliseconds, and minutes never roll into hours:
        // 3,700,000 ms gives 3700 s, so "61:40".
        val s = ms / 1000
        return "%02d:%02d".format(s / 60, s % 60)
    }

    private fun condense(s: String, max: Int): String {
        val one = s.replace(Regex("\\s+"), " ")
        // Taking max - 1 characters plus the ellipsis keeps the result at max: an 80-character
        // title capped at 70 becomes 69 characters and "…".
        return if (one.length > max) one.take(max - 1) + "…" else one
    }
}
