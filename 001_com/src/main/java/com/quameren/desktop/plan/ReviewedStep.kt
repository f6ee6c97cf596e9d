package com.quameren.desktop.plan

import com.quameren.recorder.timeline.NarrationRef
import com.quameren.recorder.timeline.Step

/** One row of the planned workflow after review. */
data class ReviewedStep(
    val stepId: String,
    val recordingId: String,
    val number: Int,
    val step: Step,
    /** The step's narration after review: merged-in and split-off narration applied. */
    val narration: List<NarrationRef>,
    /** The step's typed text after review: merged steps' typing appended. */
    val typedText: String?,
    val branch: BranchMark? = null,
    val parameter: ParameterMark? = null,
    /** Ids of the source steps merged into this row. */
    val mergedFrom: List<String> = emptyList(),
) {
    /**
     * Each part is trimmed, then joined with single spaces. For example, " hi " and "there" give
     * "hi there", and an empty list gives "".
     */
    val narrationText: String
        get() = narration.joinToString(" ") { it.text.trim() }.trim()
}
