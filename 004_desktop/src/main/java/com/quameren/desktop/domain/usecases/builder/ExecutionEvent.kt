package com.quameren.desktop.domain.usecases.builder

/**
 * Either a worker's terminal outcome or a route's decision, keyed by id.
 */
private sealed interface ExecutionEvent {
    data class Worker(
        val workerId: String,
        val outcome: ScheduledWorkerOutcome,
    ) : ExecutionEvent

    data class Route(
        val routeId: String,
        val decision: ExecutionDecision,
    ) : ExecutionEvent
}
