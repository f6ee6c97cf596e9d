/*
 * Controls what a single executing worker may publish to the shared WorkerStatusTracker. File and
 * custom events are published only when their workerId equals executingWorkerId. Worker lifecycle
 * events are never published through this adapter. Reading is not scoped: events() and
 * eventsOfType() return the tracker's whole sharedEvents flow, so subscribers see every worker's
 * events.
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.domain.usecases.builder.WorkerStatusTracker
import com.quameren.workerplugin.sdk.WorkflowEvent
import com.quameren.workerplugin.sdk.interfaces.EventBus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance

/**
 * EventBus adapter scoped to one worker.
 * Routing events (FileAdded / FileProcessed / Custom) are passed upward only when
 * their workerId matches the executing worker; others are silently dropped.
 * Lifecycle events are not passed upward.
 */
class ItemScopedEventBusAdapter(
    private val workflowEventBus: WorkerStatusTracker,
    private val executingWorkerId: String
) : EventBus {

    override suspend fun emit(event: WorkflowEvent) {
        // Neither when has an else branch, so each new event subtype must be added to both blocks
        // or the file stops compiling.
        val claimedWorkerId: String? = when (event) {
            is WorkflowEvent.WorkerCompleted,
            is WorkflowEvent.WorkerPartialSuccess,
            is WorkflowEvent.WorkerFailed,
            is WorkflowEvent.WorkerCancelled,
            is WorkflowEvent.WorkerStarted,
            is WorkflowEvent.WorkerStatusChanged -> null  // lifecycle events are not forwarded
            is WorkflowEvent.FileProcessed -> event.workerId
            is WorkflowEvent.FileAdded -> event.workerId
            is WorkflowEvent.Custom -> event.workerId
        }

        // Example: with executingWorkerId "w1", a FileAdded claiming "w2" yields false and is
        // dropped without any log, while one claiming "w1" yields true.
        val shouldPassUpstream = when (event) {
            is WorkflowEvent.WorkerStarted,
            is WorkflowEvent.WorkerCompleted,
            is WorkflowEvent.WorkerPartialSuccess,
            is WorkflowEvent.WorkerFailed,
            is WorkflowEvent.WorkerCancelled,
            is WorkflowEvent.WorkerStatusChanged -> false
            is WorkflowEvent.FileAdded -> claimedWorkerId == executingWorkerId
            is WorkflowEvent.FileProcessed -> claimedWorkerId == executingWorkerId
            is WorkflowEvent.Custom -> claimedWorkerId == executingWorkerId
        }


        if (shouldPassUpstream) {
            workflowEventBus.publish(event)
        }
    }

    /**
     * Not filtered by worker; callers receive events published by all workers.
     */
    override fun events(): Flow<WorkflowEvent> = workflowEventBus.sharedEvents

    /**
     * Filters by runtime class through type.kotlin, so subclasses of T pass too.
     */
    override fun <T : WorkflowEvent> eventsOfType(type: Class<T>): Flow<T> =
        workflowEventBus.sharedEvents.filterIsInstance(type.kotlin)
}
