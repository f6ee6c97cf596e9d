/*
 * Publishes a worker's events to the shared WorkerStatusTracker, optionally limited to one worker.
 * With executingWorkerId null every event is published; otherwise only events whose workerId
 * matches it are published. Unlike the item-scoped adapter, lifecycle events such as WorkerStarted
 * are published as well. A rejected event is reported on standard output, not silently dropped.
 * Subscriptions are unfiltered.
 */
package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.domain.usecases.builder.WorkerStatusTracker
import com.quameren.workerplugin.sdk.WorkflowEvent
import com.quameren.workerplugin.sdk.interfaces.EventBus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Simple EventBus adapter that passes events directly to a shared WorkflowEventBus.
 * When an executing workerId is given, events claiming another workerId are dropped with a warning.
 */
class SimpleWorkflowEventBusAdapter(
    private val workflowEventBus: WorkerStatusTracker,
    private val executingWorkerId: String? = null
) : EventBus {

    override suspend fun emit(event: WorkflowEvent) {
        // Every subtype yields its workerId, so the value is never null.
        val claimedWorkerId = event.claimedWorkerId()

        // Example: with executingWorkerId "w1", a WorkerFailed claiming "w2" prints the warning
        // and returns, while one claiming "w1" is published.
        if (executingWorkerId != null && claimedWorkerId != executingWorkerId) {
            // Goes to standard output, not to the desktop Logger.
            println(
                "Warning: dropping ${event::class.simpleName} event " +
                        "for foreign workerId '$claimedWorkerId' " +
                        "emitted by worker '$executingWorkerId'"
            )
            return
        }
        workflowEventBus.publish(event)
    }

    override fun events(): Flow<WorkflowEvent> = workflowEventBus.sharedEvents

    /**
     * Matches by runtime class via type.kotlin, so subclasses of T pass as well.
     */
    override fun <T : WorkflowEvent> eventsOfType(type: Class<T>): Flow<T> =
        workflowEventBus.sharedEvents.filterIsInstance(type.kotlin)

    // All WorkflowEvent subtypes carry workerId — this is always non-null
    private fun WorkflowEvent.claimedWorkerId(): String = when (this) {
        is WorkflowEvent.WorkerStarted          -> workerId
        is WorkflowEvent.WorkerCompleted        -> workerId
        is WorkflowEvent.WorkerPartialSuccess   -> workerId
        is WorkflowEvent.WorkerFailed           -> workerId
        is WorkflowEvent.WorkerCancelled        -> workerId
        is WorkflowEvent.FileProcessed          -> workerId
        is WorkflowEvent.FileAdded              -> workerId
        is WorkflowEvent.WorkerStatusChanged      -> workerId
        is WorkflowEvent.Custom                 -> workerId
    }
}
