package com.quameren.workerplugin.sdk.interfaces

import com.quameren.workerplugin.sdk.WorkflowEvent
import kotlinx.coroutines.flow.Flow

/** Lets a worker emit workflow events and watch the events of the run. */
interface EventBus {
    suspend fun emit(event: WorkflowEvent)

    fun events(): Flow<WorkflowEvent>

    fun <T : WorkflowEvent> eventsOfType(type: Class<T>): Flow<T>
}
