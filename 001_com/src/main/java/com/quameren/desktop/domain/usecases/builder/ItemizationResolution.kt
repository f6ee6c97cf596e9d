package com.quameren.desktop.domain.usecases.builder

import com.quameren.workerplugin.sdk.domain.ResolvedArtifact
import com.quameren.workerplugin.sdk.domain.ResolvedWorkerInputs

/**
 * The result of resolving the artifact list of an iterated input port.
 */
data class ItemizationResolution(
    /** The iterated endpoint's `inputPortId`. */
    val iteratedInputPortId: String,
    /** Artifacts of the iterated port, one per item. */
    val items: List<ResolvedArtifact> = emptyList(),
    /** Resolved inputs for all other ports, passed unchanged to every item. */
    val broadcastInputs: ResolvedWorkerInputs = ResolvedWorkerInputs.EMPTY,
    /** Problems found while resolving (empty when valid). */
    val issues: List<ResolutionIssue> = emptyList()
) {
    /** True when resolution produced no issues. */
    val isValid: Boolean get() = issues.isEmpty()
}
