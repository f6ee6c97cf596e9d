/*
 * Gathers dependency outcomes. failures is filtered again on each read, and an empty list counts
 * as successful.
 */
package com.quameren.desktop.domain.marketplace

data class WorkflowDependencyResolution(
    val outcomes: List<WorkflowDependencyOutcome>,
) {
    val failures: List<WorkflowDependencyOutcome.Failed>
        get() = outcomes.filterIsInstance<WorkflowDependencyOutcome.Failed>()

    val isSuccessful: Boolean
        get() = failures.isEmpty()
}
