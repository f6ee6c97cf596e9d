/*
 * Hooks a scheduler calls as a run progresses: linking controls and workers, dispatching routes,
 * finishing steps and routes, saving checkpoints, stopping and deadlocks. Every member has an
 * empty default body, so an implementation overrides only the events it cares about.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.RoutePathRunStatus

interface SchedulerCallbacks {
    /**
     * Unlike the other hooks this one does not suspend, so it can be called outside a coroutine;
     * by default the state is dropped.
     */
    fun recordState(targetId: String, state: ItemRunState) {}

    suspend fun onControlLinked(controlId: String, workerId: String) {}

    suspend fun onWorkerLinked(workerId: String, linkedWorkerId: String) {}

    suspend fun onRouteDispatched(controlId: String, workerId: String, pathLabel: String) {}

    suspend fun onWorkerStepCompleted(workerId: String, nodeId: String, pathLabel: String) {}

    /**
     * Carries the path's final status together with the ids of the steps completed on it.
     */
    suspend fun onRouteRunFinished(
        workerId: String,
        state: ItemRunState,
        pathLabel: String,
        status: RoutePathRunStatus,
        completedStepIds: List<String>,
    ) {
    }

    suspend fun onWorkerStopped(workerId: String) {}

    suspend fun onCheckpointSaved(controlId: String, workerId: String, label: String) {}

    suspend fun onDeadlock(error: SchedulerDeadlockException) {}

    suspend fun updateInputAvailability(
        controlId: String,
        inputName: String,
        availabilityByInput: Map<String, InputAvailability>,
    ) = Unit
}
