/*
 * Tags each event as either a worker's outcome or a route's decision, each keyed by its item's id.
 */
package com.quameren.desktop.domain.usecases.builder

internal sealed interface ExecutionEvent {
    data class WorkerEvent(
        val workerId: String,
        val outcome: ScheduledWorkerOutcome,
    ) : ExecutionEvent

    data class RouteEvent(
        val routeId: String,
        val decision: ExecutionDecision,
    ) : ExecutionEvent
}
