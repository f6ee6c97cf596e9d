/*
 * Implements the scheduler callbacks by turning each outcome into ItemCountsSink updates, and for
 * blocked workers also into workflow events and warnings. The shared failures map decides how a
 * block is reported: a failure present for the worker becomes WorkerFailed and is removed,
 * otherwise WorkerCancelled is sent. Route callbacks record skips, blocks, links and finished
 * runs; deadlocks block the listed workers and attach diagnostics to affected nodes.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.logging.LoggerContext
import com.quameren.desktop.domain.models.builder.ControlRunStatus
import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.RoutePathRunStatus
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.selection.ItemCountsReporter
import com.quameren.workerplugin.sdk.WorkflowEvent

// ---------------------------------------------------------------------------
// Scheduler callbacks
// ---------------------------------------------------------------------------

/** [SchedulerCallbacks] that records scheduler outcomes in the sink, emits workflow events and logs. */
private class WorkflowEventSink(
    private val sink: ItemCountsSink,
    private val failures: MutableMap<String, Throwable>,
    private val reporter: ItemCountsReporter,
    private val coordinator: ItemizationCoordinator,
    private val onState: (WorkflowExecutionState) -> Unit,
    private val loggerContext: LoggerContext,
) : SchedulerCallbacks {

    override suspend fun updateInputAvailability(
        workerId: String,
        reason: String,
        blockedInputs: Map<String, InputAvailability>,
    ) {
        // Block the worker, then report a failure if one was recorded, otherwise a cancellation.
        sink.blockWorker(workerId, reason, blockedInputs)
        // remove consumes the stored failure, so a later block of the same worker reports a
        // cancellation unless a new failure has been stored.
        val failure = failures.remove(workerId)
        val event = if (failure != null) {
            WorkflowEvent.WorkerFailed(workerId, reason, failure)
        } else {
            WorkflowEvent.WorkerCancelled(workerId)
        }
        // The same event goes to the reporter's listener and to the coordinator, which is also
        // given onState for publishing resulting state.
        reporter.events.onEvent(event)
        coordinator.applyEvent(event, onState)
        loggerContext.getLogger().warn("Blocking worker $workerId: $reason")
    }

    /**
     * Only logs; the sink and the worker's state are left unchanged, and the workflow carries on.
     */
    override fun recordState(workerId: String, state: ExecutionState) {
        loggerContext.getLogger().warn(
            "Worker $workerId ended ${state.name.lowercase()}, but every downstream dependency is optional; continuing workflow.",
        )
    }

    override suspend fun onDeadlock(e: SchedulerDeadlockException) {
        // Block every deadlocked worker and attach a deadlock diagnostic to each affected node.
        e.blockedWorkerIds.forEach { nodeId ->
            sink.blockWorker(nodeId, e.message ?: "Scheduler deadlock")
        }
        // Affected nodes are iterated separately from blocked workers; each one gets a diagnostic
        // under the fixed SCHEDULER_DEADLOCK slot key, with the same message fallback.
        e.affectedNodeIds.forEach { nodeId ->
            sink.addNodeDiagnostic(
                ownerNodeId = nodeId,
                slotKey = "SCHEDULER_DEADLOCK",
                message = e.message ?: "Scheduler deadlock",
            )
        }
    }

    override suspend fun onWorkerStepCompleted(workerId: String, routeId: String, pathId: String) {
        // Marks the worker skipped, with a reason naming the route and the path it did not take.
        sink.skipWorker(workerId, "Route $routeId did not select path $pathId")
    }

    override suspend fun onRouteDispatched(workerId: String, routeId: String, pathId: String) {
        sink.skipRoute(workerId, "Route $routeId did not select path $pathId")
    }

    override suspend fun onWorkerStopped(workerId: String) {
        sink.stopWorker(workerId)
    }

    override suspend fun onCheckpointSaved(workerId: String, routeId: String, message: String) {
        // The message is stored as the route's block reason and is also logged as a warning.
        sink.blockRoute(workerId, routeId, message)
        loggerContext.getLogger().warn("Blocking Route $workerId: $message")
    }

    override suspend fun onWorkerLinked(workerId: String, routeId: String) {
        sink.linkWorker(workerId, routeId)
    }

    /**
     * Records a finished Route run in the sink. State is mapped onto [ControlRunStatus]:
     * SUCCEEDED -> SUCCEEDED, CANCELLED -> CANCELLED, anything else -> BLOCKED. The error
     * code and the message are only set when there are affected nodes.
     */
    override suspend fun onRouteRunFinished(
        workerId: String,
        state: ExecutionState,
        routeId: String,
        status: RoutePathRunStatus,
        affected: List<String>,
    ) {
        val controlStatus = when (state) {
            ExecutionState.SUCCEEDED -> ControlRunStatus.SUCCEEDED
            ExecutionState.CANCELLED -> ControlRunStatus.CANCELLED
            else -> ControlRunStatus.BLOCKED
        }
        // The error code is SELECTED_PATH_ followed by the path status name, so it varies with the
        // status while the message only lists nodes.
        val errorCode = if (affected.isEmpty()) null else "SELECTED_PATH_${status.name}"
        // take(10) caps the listing: twelve affected nodes n1 to n12 give "Affected nodes: n1, n2,
        // ..., n10", and n11 and n12 are left out.
        val message = affected.takeIf { it.isNotEmpty() }
            ?.let { "Affected nodes: ${it.take(10).joinToString()}" }
        // Only the mapped ControlRunStatus is stored, so different non-success states such as
        // FAILED and PARTIAL_SUCCESS both reach the sink as BLOCKED.
        sink.recordRouteRun(
            workerId = workerId,
            status = controlStatus,
            routeId = routeId,
            routePathRunStatus = status,
            errorCode = errorCode,
            message = message,
        )
    }
}
