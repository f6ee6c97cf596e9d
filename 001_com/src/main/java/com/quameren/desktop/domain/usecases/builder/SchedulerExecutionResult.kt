/*
 * Per-worker Results and states from a run; control states and the chosen route paths default to
 * empty maps.
 */
package com.quameren.desktop.domain.usecases.builder

data class SchedulerExecutionResult(
    val workerResults: List<Result<Unit>>,
    val statesByWorkerId: Map<String, ExecutionState>,
    val statesByControlId: Map<String, ExecutionState> = emptyMap(),
    val selectedPathByRouteId: Map<String, String> = emptyMap(),
)
