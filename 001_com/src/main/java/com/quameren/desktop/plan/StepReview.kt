package com.quameren.desktop.plan

import kotlinx.serialization.Serializable

/** The user's per-step review decisions. */
@Serializable
data class StepReview(
    val removed: Boolean = false,
    val mergedInto: String? = null,
    val split: Boolean = false,
    val branch: BranchMark? = null,
    val parameter: ParameterMark? = null,
    val reRecordedBy: String? = null
)
