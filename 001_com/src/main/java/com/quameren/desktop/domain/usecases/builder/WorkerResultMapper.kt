/*
 * Runs one worker through the ItemizationCoordinator and turns its raw Result into a WorkerOutcome
 * that pairs a final ExecutionState with a possibly rewritten Result. The worker runs inside the
 * coordinator's workerExecutor, using a reporter copy scoped to the input's keys. Afterwards the
 * status the sink recorded for that worker decides the state. When no status is recorded, or
 * fromStatus cannot map it, the Result's own success or failure decides instead.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.selection.ItemCountsReporter

private class WorkerResultMapper(
    private val reporter: ItemCountsReporter,
    private val coordinator: ItemizationCoordinator,
    private val sink: ItemCountsSink,
    private val workers: Map<String, WorkerInstance>,
    private val workerStates: Map<String, WorkerExecutionState>,
    private val onState: (WorkflowExecutionState) -> Unit,
    private val lifecycle: WorkflowRunStore,
    private val packTypeId: String,
) {
    suspend fun invokeWithState(workerId: String, input: InputSnapshot): WorkerOutcome {
        // The copy carries this input's keys, so events from this run are reported against them.
        val eventSink = reporter.copy(inputKeys = input.inputKeys)
        val result = coordinator.workerExecutor.execute {
            coordinator.runWorker(
                workers,
                workerId,
                input,
                workerStates,
                eventSink,
                onState,
                lifecycle,
                sink,
                packTypeId,
            )
        }

        val statuses = sink.snapshot().workerStates
        // If the sink holds several entries for the worker, the first one wins; a missing entry
        // leaves finalStatus null and triggers the fallback.
        val finalStatus = statuses.firstOrNull { it.workerId == workerId }?.status
        val finalState = finalStatus?.let { st ->
            ExecutionState.fromStatus(st)
                ?: if (result.isSuccess) ExecutionState.SUCCEEDED else ExecutionState.FAILED
        } ?: if (result.isSuccess) ExecutionState.SUCCEEDED else ExecutionState.FAILED

        // An existing failure is kept; a cancelled or otherwise unsuccessful final state
        // turns a successful result into a failure.
        val finalResult = when {
            result.isFailure -> result
            finalState == ExecutionState.CANCELLED -> Result.failure(
                WorkerSelfCancelledException(
                    workerId, "Worker $workerId cancelled execution",
                ),
            )

            // Example: a successful result whose recorded status maps to FAILED becomes a
            // WorkflowConfigurationException failure, while PARTIAL_SUCCESS keeps the original
            // success.
            finalState !in setOf(
                ExecutionState.SUCCEEDED,
                ExecutionState.PARTIAL_SUCCESS,
            ) -> Result.failure(
                WorkflowConfigurationException(
                    "Worker $workerId ended in $finalState without a successful output barrier.",
                ),
            )

            else -> result
        }

        return WorkerOutcome(finalState, finalResult)
    }
}
