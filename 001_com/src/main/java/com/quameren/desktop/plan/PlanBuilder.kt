package com.quameren.desktop.plan

import com.quameren.recorder.timeline.NarrationRef
import com.quameren.recorder.timeline.Step
import com.quameren.recorder.timeline.StepKind
import com.quameren.recorder.timeline.Timeline

/**
 * Turns a timeline + the user's reviews into the ordered, numbered list of
 * [ReviewedStep] the planned workflow renders.
 *
 * Review edits reshape the list here, not in memory on the step:
 * - **Merge** — the merged step's narration and typed text move to the step at
 *   the end of its merge chain, and its id is listed as `mergedFrom`.
 * - **Split** — the step keeps only its earliest narration; every further
 *   narration becomes a virtual idle child step of its own.
 * - **Re-record** — the step is replaced by the workflow merged in from the
 *   re-recording (`linkedBy`), positioned right there.
 * - **Remove** — the step is gone.
 */
object PlanBuilder {

    /**
     * Every row, including rows taken from a re-recording, is renumbered from 1 in the last pass,
     * so the incoming numbers are ignored.
     */
    fun buildReviewedSteps(
        timeline: Timeline,
        review: RecordingReview,
        linkedBy: Map<String, List<ReviewedStep>>,
        recordingId: String,
    ): List<ReviewedStep> {
        // Merge targets resolved (transitively through any chain) to a step of
        // this timeline, plus each target's absorbed narration, typing and
        // source ids — the sources themselves are dropped from the list.
        val survivors = timeline.steps.map { it.id }.toSet()
        val absorbedNarration = mutableMapOf<String, MutableList<NarrationRef>>()
        val absorbedTyping = mutableMapOf<String, MutableList<String>>()
        val mergedFrom = mutableMapOf<String, MutableList<String>>()
        for (step in timeline.steps) {
            // A source whose chain loops or ends outside this timeline adds nothing to any target.
            val into = review.review(step.id).mergedInto ?: continue
            // Absorbed content shows only if the target is itself kept, that is, neither removed
            // nor replaced by a re-recording.
            val target = resolveMergeTarget(review, survivors, into) ?: continue
            absorbedNarration.getOrPut(target) { mutableListOf() }.addAll(step.narration)
            // Typing is collected in timeline order and appended after the target's own text.
            step.typedText?.let { absorbedTyping.getOrPut(target) { mutableListOf() }.add(it) }
            mergedFrom.getOrPut(target) { mutableListOf() }.add(step.id)
        }

        val result = mutableListOf<ReviewedStep>()
        for (step in timeline.steps) {
            val stepReview = review.review(step.id)
            // Merge sources are skipped here even when their target did not resolve.
            if (stepReview.removed || stepReview.mergedInto != null) continue

            // A re-record id with no entry in linkedBy falls through, and the step keeps its own
            // row.
            val replacement = stepReview.reRecordedBy?.let(linkedBy::get)
            if (replacement != null) {
                result += replacement
                continue
            }

            // Sorting is stable, so on equal start times the step's own narration stays ahead of
            // absorbed narration.
            val narration =
                (step.narration + absorbedNarration[step.id].orEmpty())
                    .sortedWith(NarrationStartComparator())
            // If every part is blank the result is null, e.g. ["", ""] joins to " ", which becomes
            // null.
            val typedText =
                (listOfNotNull(step.typedText) + absorbedTyping[step.id].orEmpty())
                    .joinToString(" ")
                    .ifBlank { null }

            // A split with one narration or none gives a plain row.
            if (stepReview.split && narration.size > 1) {
                val firstPart = listOf(narration.first())
                result +=
                    ReviewedStep(
                        stepId = step.id,
                        recordingId = recordingId,
                        number = 0,
                        step = step,
                        narration = firstPart,
                        typedText = typedText,
                        branch = stepReview.branch,
                        parameter = stepReview.parameter,
                        mergedFrom = mergedFrom[step.id].orEmpty(),
                    )
                // Child ids count from 1. For example, step "a" with three narrations yields
                // "a_s1" and "a_s2".
                for ((index, part) in narration.drop(1).withIndex()) {
                    val childId = "${step.id}_s${index + 1}"
                    // Children start at their narration's start and carry no typing or shortcut.
                    // Typed text stays on the first part.
                    val child =
                        step.copy(
                            id = childId,
                            tStartMs = part.startMs,
                            kind = StepKind.IDLE,
                            typedText = null,
                            shortcut = null,
                        )
                    result +=
                        ReviewedStep(
                            stepId = child.id,
                            recordingId = recordingId,
                            number = 0,
                            step = child,
                            narration = listOf(part),
                            typedText = null,
                            branch = null,
                            parameter = null,
                            mergedFrom = emptyList(),
                        )
                }
            } else {
                result +=
                    ReviewedStep(
                        stepId = step.id,
                        recordingId = recordingId,
                        number = 0,
                        step = step,
                        narration = narration,
                        typedText = typedText,
                        branch = stepReview.branch,
                        parameter = stepReview.parameter,
                        mergedFrom = mergedFrom[step.id].orEmpty(),
                    )
            }
        }
        return result.mapIndexed { index, reviewed -> reviewed.copy(number = index + 1) }
    }

    /**
     * Follows mergedInto until a step has none. For example, a→b→c gives c, but only if c is in
     * survivors. A loop such as b→a→b makes visited.add fail and returns null.
     */
    private fun resolveMergeTarget(
        review: RecordingReview,
        survivors: Set<String>,
        startId: String,
    ): String? {
        var id = startId
        val visited = mutableSetOf<String>()
        while (visited.add(id)) {
            val next = review.review(id).mergedInto ?: return if (id in survivors) id else null
            id = next
        }
        return null
    }
}
