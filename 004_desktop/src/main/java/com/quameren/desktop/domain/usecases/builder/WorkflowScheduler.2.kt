package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowGraph
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

/**
 * Runs a workflow's nodes. maxConcurrentWorkers must be greater than zero, because the Semaphore
 * constructor rejects zero or negative permits.
 */
class WorkflowScheduler(
    private val maxConcurrentWorkers: Int,
) {
    /**
     * The control-aware path needs both a compiled graph and at least one control. Otherwise
     * resolveExecutionDecision and planControlLaunch are never called.
     */
    suspend fun execute(
        workflow: Workflow,
        incomingByTarget: Map<String, List<SchedulerDependency>>,
        planLaunch: suspend (workerId: String, failedUpstream: List<UnavailableDependency>) -> LaunchState,
        executeWorker: suspend (workerId: String, launch: ScheduledWorkerLaunch) -> ScheduledWorkerOutcome,
        eventSink: RunEventSink,
        compiledWorkflow: ControlFlowGraph?,
        resolveExecutionDecision: suspend (controlId: String) -> ExecutionDecision,
        planControlLaunch: suspend (
            controlId: String,
            failedUpstream: List<UnavailableDependency>,
            runtimeInputs: RuntimeInputSelection,
        ) -> LaunchState?,
    ): SchedulerExecutionResult {
        if (compiledWorkflow != null && workflow.controls.isNotEmpty()) {
            // An invalid compiled plan throws IllegalArgumentException here rather than falling
            // back to the plain path.
            require(compiledWorkflow.isValid) {
                "Control-aware scheduler requires a valid compiled plan."
            }
            return runControlAwareScheduler(
                workflow = workflow,
                compiledWorkflow = compiledWorkflow,
                incomingByTarget = incomingByTarget,
                planWorkerLaunch = planLaunch,
                runWorker = executeWorker,
                eventSink = eventSink,
                resolveExecutionDecision = resolveExecutionDecision,
                planControlLaunch = planControlLaunch,
            )
        }
        // Reached when compiledWorkflow is null or the workflow has no controls. A non-null graph
        // is then ignored.
        return runSchedulerWithoutControls(
            workflow = workflow,
            incomingByTarget = incomingByTarget,
            planLaunch = planLaunch,
            executeWorker = executeWorker,
            eventSink = eventSink,
        )
    }

    private suspend fun runSchedulerWithoutControls(
        workflow: Workflow,
        incomingByTarget: Map<String, List<SchedulerDependency>>,
        planLaunch: suspend (workerId: String, failedUpstream: List<UnavailableDependency>) -> LaunchState,
        executeWorker: suspend (workerId: String, launch: ScheduledWorkerLaunch) -> ScheduledWorkerOutcome,
        eventSink: RunEventSink,
    ): SchedulerExecutionResult {
            // coroutineScope keeps this call suspended until every child started by the run
            // completes. A failing child cancels its siblings.
            return coroutineScope {
                // A fresh map per call, so no outcomes leak from one execution into the next.
                val outcomes = mutableMapOf<String, ScheduledNodeOutcome>()
                // Each call creates its own Semaphore, so the limit bounds workers within one run,
                // not across concurrent execute calls.
                WorkflowSchedulerRun(
                    workflow = workflow,
                    incomingByTarget = incomingByTarget,
                    planLaunch = planLaunch,
                    executeWorker = executeWorker,
                    eventSink = eventSink,
                    limit = Semaphore(maxConcurrentWorkers),
                    outcomes = outcomes,
                ).run()
            }
        }

    private suspend fun runControlAwareScheduler(
        workflow: Workflow,
        compiledWorkflow: ControlFlowGraph,
        incomingByTarget: Map<String, List<SchedulerDependency>>,
        planWorkerLaunch: suspend (workerId: String, failedUpstream: List<UnavailableDependency>) -> LaunchState,
        runWorker: suspend (workerId: String, launch: ScheduledWorkerLaunch) -> ScheduledWorkerOutcome,
        eventSink: RunEventSink,
        resolveExecutionDecision: suspend (controlId: String) -> ExecutionDecision,
        planControlLaunch: suspend (
            controlId: String,
            failedUpstream: List<UnavailableDependency>,
            runtimeInputs: RuntimeInputSelection,
        ) -> LaunchState?,
    ): SchedulerExecutionResult {
        // Same structured scope as the plain path: the run returns only after all its children
        // finish.
        return coroutineScope {
            WorkflowRunner(
                workflow = workflow,
                compiledWorkflow = compiledWorkflow,
                incomingByTarget = incomingByTarget,
                runWorker = runWorker,
                eventSink = eventSink,
                resolveExecutionDecision = resolveExecutionDecision,
                planControlLaunch = planControlLaunch,
            ).run()
        }
    }

    private fun WorkflowNodeRef.nodeId(): String = when (this) {
        is WorkflowNodeRef.Worker -> workerId
        is WorkflowNodeRef.Control -> controlId
    }

    /**
     * Ranks availability by severity, where higher is worse. For example, UPSTREAM_FAILED (6)
     * outranks MISSING (1) and AVAILABLE is 0.
     */
    private fun InputAvailability.priority(): Int = when (this) {
        InputAvailability.INVALID_STRUCTURED_CONTRACT -> 8
        InputAvailability.INVALID_CONTRACT -> 7
        InputAvailability.UPSTREAM_FAILED -> 6
        InputAvailability.UPSTREAM_BLOCKED -> 5
        InputAvailability.UPSTREAM_CANCELLED -> 4
        InputAvailability.UPSTREAM_SKIPPED -> 3
        InputAvailability.NOT_SELECTED -> 2
        InputAvailability.MISSING -> 1
        InputAvailability.AVAILABLE -> 0
    }

    private companion object {
        /**
         * This differs from successfulStatuses only by including REUSED.
         */
        val reusableStatuses: Set<ItemRunResult> = setOf(
            ItemRunResult.SUCCEEDED,
            ItemRunResult.PARTIAL_SUCCESS,
            ItemRunResult.REUSED,
        )

        val successfulStatuses: Set<ItemRunResult> = setOf(
            ItemRunResult.SUCCEEDED,
            ItemRunResult.PARTIAL_SUCCESS,
        )
    }
}
