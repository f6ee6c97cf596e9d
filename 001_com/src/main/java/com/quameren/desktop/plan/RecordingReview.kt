package com.quameren.desktop.plan

import kotlinx.serialization.Serializable

/** Per-step review edits for one recording. */
@Serializable
data class RecordingReview(
    val recordingId: String,
    val steps: Map<String, StepReview> = emptyMap(), // keyed by step id
    val refines: String? = null,
    val updatedAt: Long = 0,
) {
    /**
     * A step with no entry reads as a default StepReview, which matches with() dropping defaults,
     * so a missing key and a default review mean the same thing.
     */
    fun review(stepId: String): StepReview = steps[stepId] ?: StepReview()

    /** How many steps carry a review entry. */
    val editCount: Int get() = steps.size

    /** Applies [transform] to one step's review; a review back at its defaults is dropped from [steps]. */
    fun with(stepId: String, transform: (StepReview) -> StepReview) = copy(
        steps = transform(review(stepId)).let { if (it == StepReview()) steps - stepId else steps + (stepId to it) },
        updatedAt = System.currentTimeMillis(),
    )
}
