package com.quameren.desktop.plan

import kotlinx.serialization.Serializable

/**
 * A conditional branch with the steps of its then and else paths.
 */
@Serializable
data class BranchMark(
    val condition: String,
    val thenSteps: List<String> = emptyList(),
    val elseSteps: List<String> = emptyList(),
    val joinAfter: Boolean = true,
)
