package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.ControlRunStatus
import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.RoutePathRunStatus
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.workerplugin.sdk.WorkflowEvent

internal class WorkflowRunner {
    private class WorkflowEventReporter(
        private val store: WorkflowRunManifestStore,
        private val failures: MutableMap<String, Throwable>,
        private val context: FolderExecutionContext,
        private val runner: WorkflowRunner,
        private val onExecutionState: (WorkflowExecutionState) -> Unit,
        private val loggerContext: UiLoggerContext
    ) : RunEventListener {
        override suspend fun onWorkerLaunched(workerId: String) = store.markControlEvaluating(workerId)

        override suspend fun onInputAvailabilityReported(
            workerId: String,
            reason: String,
            availability: Map<String, InputAvailability>
        ) {
            // The block is stored before the event is published, so the manifest already shows it
            // when listeners react.
            store.blockWorker(workerId, reason, availability)
            // remove() consumes the stored failure, so it is reported once; a blocked worker with
            // no recorded failure is published as a cancellation instead.
            val event = failures.remove(workerId)?.let { failure -> WorkflowEvent.WorkerFailed(workerId, reason, failure) }
                ?: WorkflowEvent.WorkerCancelled(workerId)
            context.eventBus.publish(event)
            runner.emitWorkerEvent(event, onExecutionState)
            loggerContext.logger.warn("Blocking worker $workerId: $reason")
        }

        /**
         * This only logs; the run manifest is not changed for this state.
         */
        override fun onWorkerStateChanged(workerId: String, state: ItemRunState) {
            loggerContext.logger.warn(
                "Worker $workerId ended ${state.name.lowercase()}, but every downstream dependency is optional; continuing workflow."
            )
        }

        override suspend fun onPendingStateReported(state: PendingStateException) {
            // Workers and controls still pending share one message, falling back to "Scheduler
            // deadlock" when the exception has none.
            state.pendingWorkerIds.forEach { workerId ->
                store.blockWorker(workerId, state.message ?: "Scheduler deadlock")
            }
            state.pendingControlIds.forEach { controlId ->
                store.blockControl(controlId, "SCHEDULER_DEADLOCK", state.message ?: "Scheduler deadlock")
            }
        }

        override suspend fun onControlStarted(controlId: String, routeId: String, workerId: String) {
            store.blockRouteControl(controlId, routeId, workerId)
            loggerContext.logger.warn("Blocking Route $controlId: $workerId")
        }

        override suspend fun onControlCompleted(controlId: String, routeId: String) {
            store.markControlWaiting(controlId, routeId)
        }

        override suspend fun onRoutePathStatusChanged(
            workerId: String,
            state: ItemRunState,
            diagnosticKey: String,
            pathStatus: RoutePathRunStatus,
            skippedNodeIds: List<String>
        ) {
            // Any state other than SUCCEEDED or CANCELLED, failure included, closes the control as
            // BLOCKED.
            val terminalState = when (state) {
                ItemRunState.SUCCEEDED -> ControlRunStatus.SUCCEEDED
                ItemRunState.CANCELLED -> ControlRunStatus.CANCELLED
                else -> ControlRunStatus.BLOCKED
            }
            // Code and reason stay null when no nodes were skipped, so completeControl then
            // receives no diagnostic for the path.
            val code = skippedNodeIds.takeIf { it.isNotEmpty() }?.let { "SELECTED_PATH_${pathStatus.name}" }
            // Only the first 10 skipped ids are listed; with 12 skipped nodes, the last two are
            // left out of the reason.
            val reason = skippedNodeIds.takeIf { it.isNotEmpty() }?.let {
                "Affected nodes: ${it.take(10).joinToString()}"
            }
            store.completeControl(workerId, terminalState, diagnosticKey, pathStatus, code, reason)
        }

        override suspend fun onRouteSelected(workerId: String, routeId: String, pathId: String) {
            store.markWorkerNotSelected(workerId, "Route $routeId did not select path $pathId")
        }

        override suspend fun onWorkerFinished(workerId: String, routeId: String, pathId: String) {
            store.markControlNotSelected(workerId, "Route $routeId did not select path $pathId")
        }
    }

}
