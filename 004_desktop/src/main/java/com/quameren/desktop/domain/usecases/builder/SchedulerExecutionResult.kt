/*
 * Collects each worker's result and final state; control states and chosen route paths default to
 * empty maps.
 */
package com.quameren.desktop.domain.usecases.builder

internal data class SchedulerExecutionResult(
    val workerResults: List<Result<Unit>>,
    val statesByWorkerId: Map<String, ItemRunState>,
    val statesByControlId: Map<String, ItemRunState> = emptyMap(),
    val selectedPathByRouteId: Map<String, String> = emptyMap(),
)
