package com.quameren.desktop.domain.usecases.builder

import com.quameren.workerplugin.sdk.WorkflowEvent
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

class WorkerStatusTracker {

    /**
     * With no subscribers, emit drops the event, so awaitWorker reads the state flows below
     * instead of this stream. Emit suspends once 100 events are waiting on a slow subscriber.
     */
    private val eventFlow = MutableSharedFlow<WorkflowEvent>(extraBufferCapacity = 100)
    val sharedEvents = eventFlow.asSharedFlow()

    // Number of active subscribers to the event flow.
    @JvmField
    val subscriptionCount: StateFlow<Int> = eventFlow.subscriptionCount

    // Terminal worker states; they only grow until reset() clears them
    private val completedWorkers = MutableStateFlow<Set<String>>(emptySet())
    private val failures = MutableStateFlow<Map<String, String>>(emptyMap())
    private val cancelledWorkers = MutableStateFlow<Set<String>>(emptySet())

    suspend fun publish(event: WorkflowEvent) {
        // Emit runs before the state update, so a collector reacting to this event may still see
        // isCompleted return false.
        eventFlow.emit(event)

        // Update terminal state flows
        when (event) {
            is WorkflowEvent.WorkerCompleted -> {
                completedWorkers.value = completedWorkers.value + event.workerId
            }
            is WorkflowEvent.WorkerPartialSuccess -> {
                // Partial success counts as completed, so awaitWorker returns without throwing.
                completedWorkers.value = completedWorkers.value + event.workerId
            }
            is WorkflowEvent.WorkerFailed -> {
                // A repeated failure for the same worker replaces the stored error.
                failures.value = failures.value + (event.workerId to event.error)
            }
            is WorkflowEvent.WorkerCancelled -> {
                cancelledWorkers.value = cancelledWorkers.value + event.workerId
            }
            else -> {} // other events leave the tracker state unchanged
        }
    }

    fun isCompleted(workerId: String): Boolean = workerId in completedWorkers.value
    fun hasFailed(workerId: String): Boolean = workerId in failures.value
    fun isCancelled(workerId: String): Boolean = workerId in cancelledWorkers.value

    /**
     * A coroutine suspended in awaitWorker keeps waiting after this, until a new terminal event
     * arrives.
     */
    fun reset() {
        completedWorkers.value = emptySet()
        failures.value = emptyMap()
        cancelledWorkers.value = emptySet()
    }

    /**
     * Suspend until a worker completes, fails, or is cancelled.
     * Solves the race condition: state is accumulated in StateFlows on emit,
     * so even if the event fires before the caller starts collecting, the
     * state is captured via .first() predicates.
     */
    suspend fun awaitWorker(workerId: String) {
        // Fast path: already terminal
        if (isCompleted(workerId)) return
        // Completed wins over failed, and failed over cancelled, both here and in the combine
        // below.
        if (hasFailed(workerId)) {
            throw PredecessorWorkerException(workerId, failures.value[workerId] ?: "Unknown error")
        }
        if (isCancelled(workerId)) {
            throw PredecessorWorkerException(workerId, "Worker was cancelled")
        }

        // Slow path: suspend until one of the three StateFlows reflects this worker.
        // combine + first{} cancels cleanly when the caller's coroutine is cancelled.
        val terminalEvent = combine(completedWorkers, failures, cancelledWorkers) { completed, fails, cancels ->
            when {
                workerId in completed -> WorkerOutcome.Completed
                workerId in fails -> WorkerOutcome.Failed(fails[workerId] ?: "Unknown error")
                workerId in cancels -> WorkerOutcome.Cancelled
                else -> null
            }
        }.first { it != null }

        when (terminalEvent) {
            is WorkerOutcome.Failed -> throw PredecessorWorkerException(workerId, terminalEvent.error)
            is WorkerOutcome.Cancelled -> throw PredecessorWorkerException(workerId, "Worker was cancelled")
            is WorkerOutcome.Completed -> {} // success
            null -> {} // unreachable — first{} guarantees non-null
        }
    }

    /**
     * Carries the result out of combine so the throw happens after first() returns.
     */
    private sealed class WorkerOutcome {
        data object Completed : WorkerOutcome()
        data class Failed(val error: String) : WorkerOutcome()
        data object Cancelled : WorkerOutcome()
    }
}
