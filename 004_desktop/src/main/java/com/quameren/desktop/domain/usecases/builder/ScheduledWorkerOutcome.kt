/*
 * Pairs a worker's terminal run state with its result; construction throws
 * IllegalArgumentException when the state is not allowed.
 */
package com.quameren.desktop.domain.usecases.builder

internal data class ScheduledWorkerOutcome(
    val state: ItemRunState,
    val result: Result<Any?>,
) {
    init {
        require(state.isFinished) { "A worker callback must return a terminal runtime state, got $state" }
        // Refuses three states a worker call may not report, even if they count as finished.
        require(state !in setOf(ItemRunState.SKIPPED, ItemRunState.REUSED, ItemRunState.NOT_SELECTED)) {
            "Planner/control-only state $state cannot be returned by a worker invocation"
        }
    }
}
