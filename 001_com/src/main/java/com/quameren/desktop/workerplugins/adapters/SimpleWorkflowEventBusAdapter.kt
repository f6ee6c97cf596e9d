package com.quameren.desktop.workerplugins.adapters

import com.quameren.desktop.domain.usecases.builder.WorkflowEventBus
import com.quameren.workerplugin.sdk.WorkflowEvent
import com.quameren.workerplugin.sdk.interfaces.EventBus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance

/**
 * Workflow EventBus adapter for plugin-originating WorkflowEvent emissions.
 *
 * When executingWorkerId is set, events whose workerId names a different
 * worker are dropped (with a warning) instead of being forwarded.
 */
class SimpleWorkflowEventBusAdapter(
    private val workflowEventBus: WorkflowEventBus,
    private val executingWorkerId: String? = null
) : EventBus {
    /**
     * Unlike the item-scoped adapter, lifecycle events are forwarded as well.
     */
    override suspend fun emit(event: WorkflowEvent) {
        // Because this when is used as an expression, it must cover every WorkflowEvent subtype,
        // so a new subtype will not compile until its workerId is read here.
        val wid = when (event) {
            is WorkflowEvent.WorkerStarted -> event.workerId
            is WorkflowEvent.WorkerCompleted -> event.workerId
            is WorkflowEvent.WorkerPartialSuccess -> event.workerId
            is WorkflowEvent.WorkerFailed -> event.workerId
            is WorkflowEvent.WorkerCancelled -> event.workerId
            is WorkflowEvent.FileProcessed -> event.workerId
            is WorkflowEvent.FileAdded -> event.workerId
            is WorkflowEvent.WorkerStatusChanged -> event.workerId
            is WorkflowEvent.Custom -> event.workerId
        }
        // Drop any event whose workerId names a different worker than the one
        // currently executing. Dropped events are logged so a mis-wired plugin
        // is visible rather than silently missing.
        if (executingWorkerId != null && wid != executingWorkerId) {
            // The warning goes to standard output, not to a Logger.
            println("Warning: dropping ${event::class.simpleName} event for foreign workerId '$wid' emitted by worker '$executingWorkerId'")
            return
        }
        // With no executingWorkerId, every event is forwarded unchecked.
        workflowEventBus.emit(event)
    }

    /**
     * Unfiltered, so subscribers receive events for every worker.
     */
    override fun events(): Flow<WorkflowEvent> = workflowEventBus.events()

    @Suppress("UNCHECKED_CAST")
    override fun <T : WorkflowEvent> eventsOfType(type: Class<T>): Flow<T> {
        return workflowEventBus.events().filterIsInstance(type.kotlin)
    }
}
