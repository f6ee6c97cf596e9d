package com.quameren.desktop.domain.usecases.builder

import com.quameren.workerplugin.sdk.domain.ResolvedArtifact
import com.quameren.workerplugin.sdk.domain.ResolvedWorkerInputs

/**
 * Result of preparing a worker input for itemized execution.
 *
 * The resolver splits gathered inputs into:
 *  - one `iteratedInputPortId` whose values (may be many) become per-item dispatches,
 *  - the remaining `broadcastInputs` applied to every per-item worker,
 *  - a list of [WorkflowInputResolutionIssue] found while resolving the inputs.
 */
data class ItemizationResolution(
    val iteratedInputPortId: String,
    val items: List<ResolvedArtifact> = emptyList(),
    val broadcastInputs: ResolvedWorkerInputs = ResolvedWorkerInputs.EMPTY,
    val issues: List<WorkflowInputResolutionIssue> = emptyList(),
) {
    fun hasIssues(): Boolean = issues.isNotEmpty()
}
