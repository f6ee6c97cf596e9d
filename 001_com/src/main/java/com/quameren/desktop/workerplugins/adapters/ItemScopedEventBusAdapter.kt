/*
 * Keeps a plugin's emitted events within its own worker but leaves its subscriptions open. emit
 * forwards only file and custom events tagged with the executing worker to the shared workflow
 * bus. events() and eventsOfType() read that shared bus directly, so a subscriber sees every
 * worker's events, lifecycle ones included.
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.domain.usecases.builder.WorkflowEventBus
import com.quameren.workerplugin.sdk.WorkflowEvent
import com.quameren.workerplugin.sdk.interfaces.EventBus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Item-scoped plugin EventBus bound to executingWorkerId.
 *
 * FileProcessed, FileAdded and Custom events are forwarded only when their
 * workerId matches executingWorkerId; lifecycle events are ignored.
 */
class ItemScopedEventBusAdapter(
    private val workflowEventBus: WorkflowEventBus,
    private val executingWorkerId: String
) : EventBus {
    override suspend fun emit(event: WorkflowEvent) {
        // A mismatched workerId is dropped silently, with no log or error.
        when (event) {
            is WorkflowEvent.FileProcessed -> if (event.workerId == executingWorkerId) workflowEventBus.emit(event)
            is WorkflowEvent.FileAdded -> if (event.workerId == executingWorkerId) workflowEventBus.emit(event)
            is WorkflowEvent.Custom -> if (event.workerId == executingWorkerId) workflowEventBus.emit(event)
            is WorkflowEvent.WorkerStarted,
            is WorkflowEvent.WorkerCompleted,
            is WorkflowEvent.WorkerPartialSuccess,
            is WorkflowEvent.WorkerFailed,
            is WorkflowEvent.WorkerCancelled,
            is WorkflowEvent.WorkerStatusChanged -> Unit
        }
    }

    override fun events(): Flow<WorkflowEvent> = workflowEventBus.events()

    /**
     * Filters the shared stream by runtime class, so instances of subclasses of type also pass,
     * whatever worker they come from.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : WorkflowEvent> eventsOfType(type: Class<T>): Flow<T> =
        workflowEventBus.events().filterIsInstance(type.kotlin)
}
