/*
 * Declares callbacks for run progress: launches, state changes, pending-state and
 * input-availability reports, control starts and completions, route completion and selection,
 * worker finish, and route path status. Every method has an empty default body, so an implementer
 * overrides only the events it cares about.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.RoutePathRunStatus

internal interface RunEventListener {
    suspend fun onWorkerLaunched(workerId: String) {}
    /**
     * Unlike every other callback here this one is not suspend, so an override cannot call
     * suspending code directly.
     */
    fun onWorkerStateChanged(workerId: String, state: ItemRunState) {}
    suspend fun onPendingStateReported(pending: PendingStateException) {}
    suspend fun onInputAvailabilityReported(workerId: String, inputPortId: String, availability: Map<String, InputAvailability>) {}
    suspend fun onControlCompleted(runId: String, controlId: String) {}
    suspend fun onRouteCompleted(runId: String, routeId: String) {}
    suspend fun onRouteSelected(runId: String, routeId: String, pathId: String) {}
    suspend fun onWorkerFinished(runId: String, workerId: String, outcome: String) {}
    suspend fun onControlStarted(runId: String, workerId: String, controlId: String) {}
    suspend fun onRoutePathStatusChanged(
        routeId: String,
        state: ItemRunState,
        pathId: String,
        status: RoutePathRunStatus,
        nodeIds: List<String>,
    ) {}
}
