/*
 * Schedules a workflow's workers as a dependency graph. A worker starts once its required upstream
 * workers have succeeded and its optional upstream workers have settled, and it is blocked when a
 * required upstream fails. The `run` loop keeps all of its bookkeeping in local maps: pending ids,
 * running deferreds, per-worker states and recorded input availability. The `transition` helper
 * checks every state change in that bookkeeping. `execute` is a second entry point. It hands the
 * whole run to either `ControlAwareSchedulerRun` or `WorkflowSchedulerRun`, depending on whether
 * the workflow has controls and a compiled plan.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowGraph
import kotlinx.coroutines.sync.Semaphore

/**
 * Launches worker instances as soon as their upstream inputs have completed.
 *
 * Independent branches may run concurrently, up to the configured worker limit.
 */
class WorkflowScheduler(
    private val maxConcurrentWorkers: Int,
) {
    /**
     * Loops over all workers. Each pass first blocks workers cut off from a required input, then
     * launches ready workers up to the limit. It then either settles a deadlock or waits for one
     * running worker to finish. `dependencies` is keyed by the downstream worker id.
     * `workerStarter` decides whether a ready worker may start, and `workerRunner` does the work
     * in a child coroutine. Returns the accumulated results and a snapshot of final states.
     */
    internal suspend fun run(
        workflow: Workflow,
        dependencies: Map<String, List<SchedulerDependency>>,
        workerStarter: suspend (String, List<UnavailableDependency>) -> LaunchState,
        listener: RunEventListener,
        workerRunner: suspend (String, ScheduledWorkerLaunch) -> ScheduledWorkerOutcome,
    ): SchedulerExecutionResult =
        coroutineScope {
            val workersById = workflow.workers.associateBy { worker -> worker.id }
            // Every worker starts as PENDING, and `transition` relies on each id being present,
            // since its `getValue` throws for unknown ids.
            val statesByWorkerId =
                workflow.workers.associate { worker -> worker.id to ItemRunState.PENDING }.toMutableMap()
            // An insertion-ordered set keeps workflow order, so when capacity is short, ready
            // workers are launched in declaration order.
            val pending = workflow.workers.mapTo(LinkedHashSet(), WorkerInstance::id)
            // The size of this map is what counts against the concurrency limit.
            val running = LinkedHashMap<String, Deferred<ScheduledWorkerOutcome>>()
            val failures = LinkedHashMap<String, Throwable>()
            // Holds why a worker's output is missing, and takes precedence over the availability
            // derived from its state when downstream workers are told about unavailable inputs.
            val inputAvailability = LinkedHashMap<String, InputAvailability>()
            val workerResults = mutableListOf<Result<Unit>>()
            // The coercion means a configured limit of 0 or less still lets one worker run, so the
            // loop can make progress.
            val maxConcurrentWorkers = this@WorkflowScheduler.maxConcurrentWorkers.coerceAtLeast(1)
            // Dependencies grouped by the upstream worker they read from.
            val hasRequiredInputs = dependencies.values.flatten().groupBy { it.workerId }

            // The loop ends only when nothing is pending and nothing is running. Each pass
            // launches work, settles a deadlock, or consumes one completion.
            while (pending.isNotEmpty() || running.isNotEmpty()) {
                // Blocking runs before readiness is computed, so a worker cut off by a failure is
                // removed from pending rather than waiting forever.
                blockDependents(pending, dependencies, workersById, statesByWorkerId, inputAvailability, listener)

                // Example: required upstream A is SUCCEEDED and optional upstream B is FAILED. The
                // worker is ready, and B is reported as unavailable below.
                val readyWorkers = pending.filter { workerId ->
                    dependencies.requiredInputsFor(workersById, workerId).all {
                        statesByWorkerId[it.workerId] in successStates
                    } && dependencies.optionalInputsFor(workersById, workerId).all {
                        statesByWorkerId[it.workerId].isSettled()
                    }
                }
                // Example: with a limit of 3 and 2 running, only the first ready worker launches;
                // the rest stay pending for a later pass.
                val capacity = (maxConcurrentWorkers - running.size).coerceAtLeast(0)
                readyWorkers.take(capacity).forEach { workerId ->
                    pending.remove(workerId)
                    // Only optional inputs can be unavailable here, because the readiness filter
                    // already required every required input to be in `successStates`.
                    val unavailableInputs =
                        dependencies.optionalInputsFor(workersById, workerId)
                            .filter { statesByWorkerId[it.workerId] !in successStates }
                            .map {
                                UnavailableDependency(
                                    dependency = it,
                                    availability =
                                        inputAvailability[it.workerId]
                                            ?: statesByWorkerId.getValue(it.workerId).availability(),
                                )
                            }
                    // `workerStarter` is asked before any state change, so a worker it blocks
                    // never enters RUNNING.
                    val launch = workerStarter(workerId, unavailableInputs)
                    when (launch) {
                        is LaunchState.Ready -> {
                            statesByWorkerId.transition(workerId, ItemRunState.RUNNING)
                            // The deferred is a child of the `coroutineScope`, so an exception
                            // thrown by `workerRunner` cancels the scope instead of becoming a
                            // recorded outcome.
                            running[workerId] = async { workerRunner(workerId, launch.launch) }
                        }
                        is LaunchState.Blocked -> {
                            // A blocked launch is treated as an immediate completion, with state
                            // BLOCKED and the launch error as its failure; PENDING to BLOCKED is
                            // an allowed transition.
                            val outcome =
                                ScheduledWorkerOutcome(
                                    state = ItemRunState.BLOCKED,
                                    result = Result.failure(launch.error),
                                )
                            // The listener receives the reason and the per-port availability
                            // before the completion is recorded.
                            listener.onInputAvailabilityReported(workerId, launch.reason, launch.inputAvailability)
                            recordCompletion(
                                workerResults = workerResults,
                                failures = failures,
                                inputAvailability = inputAvailability,
                                listener = listener,
                                statesByWorkerId = statesByWorkerId,
                                hasRequiredInputs = hasRequiredInputs,
                                workerId = workerId,
                                outcome = outcome,
                            )
                        }
                    }
                }

                // `readyWorkers` was computed before launching. If every ready worker was blocked
                // by `workerStarter`, this branch is skipped and the next pass recomputes
                // readiness, so only a true stall with nothing ready reaches here.
                if (running.isEmpty() && pending.isNotEmpty() && readyWorkers.isEmpty()) {
                    val blockedIds = pending.toList()
                    val error =
                        PendingStateException(
                            blockedIds,
                            message = "No workers can start; pending workers: ${blockedIds.joinToString()}",
                        )
                    listener.onPendingStateReported(error)
                    // Every remaining pending worker becomes BLOCKED and contributes one failure
                    // result carrying the same shared exception.
                    blockedIds.forEach { statesByWorkerId.transition(it, ItemRunState.BLOCKED) }
                    workerResults += blockedIds.map { Result.failure<Unit>(error) }
                    // Clearing pending, with nothing running, ends the loop after this pass.
                    pending.clear()
                } else if (running.isNotEmpty()) {
                    // Suspends until whichever running deferred finishes first. Only one
                    // completion is consumed per pass, and the other workers stay in `running` for
                    // later passes.
                    val completion =
                        select<Pair<String, ScheduledWorkerOutcome>> {
                            running.forEach { (workerId, job) -> job.onAwait { workerId to it } }
                        }
                    val (workerId, outcome) = completion
                    // Removing the finished worker frees a slot for the next pass's capacity
                    // calculation.
                    running.remove(workerId)
                    recordCompletion(
                        workerResults = workerResults,
                        failures = failures,
                        inputAvailability = inputAvailability,
                        listener = listener,
                        statesByWorkerId = statesByWorkerId,
                        hasRequiredInputs = hasRequiredInputs,
                        workerId = workerId,
                        outcome = outcome,
                    )
                }
            }
            // `toMap` copies the states, so the result does not alias the working map.
            SchedulerExecutionResult(workerResults, statesByWorkerId.toMap())
        }

    /**
     * Repeats until a full pass blocks nothing, so failures cascade. Example: in a chain A to B to
     * C where A FAILED, the first round blocks B, and the second round blocks C because BLOCKED is
     * in `failedStates`.
     */
    private suspend fun blockDependents(
        pending: LinkedHashSet<String>,
        dependencies: Map<String, List<SchedulerDependency>>,
        workersById: Map<String, WorkerInstance>,
        statesByWorkerId: MutableMap<String, ItemRunState>,
        inputAvailability: MutableMap<String, InputAvailability>,
        listener: RunEventListener,
    ) {
        var changed: Boolean
        do {
            changed = false
            val blocked =
                pending.filter { workerId ->
                    dependencies.requiredInputsFor(workersById, workerId).any {
                        statesByWorkerId[it.workerId] in failedStates
                    }
                }
            blocked.forEach { workerId ->
                val unavailableInputs =
                    dependencies.requiredInputsFor(workersById, workerId)
                        .filter {
                            val state = statesByWorkerId[it.workerId]
                            // Only finished, non-successful upstream workers are listed as the
                            // cause. Entries are keyed by input port, so two dependencies on the
                            // same port keep the last value.
                            state != null && state.isFinished && state !in successStates
                        }
                        .associate {
                            it.inputPortId to
                                (
                                    inputAvailability[it.workerId]
                                        ?: statesByWorkerId.getValue(it.workerId).availability()
                                )
                        }
                val blockReason =
                    "Required upstream input is unavailable (${unavailableInputs.entries.joinToString { "${it.key}=${it.value}" }})."
                pending.remove(workerId)
                statesByWorkerId.transition(workerId, ItemRunState.BLOCKED)
                // Recorded explicitly so that this worker's own dependents see UPSTREAM_BLOCKED as
                // the reason.
                inputAvailability[workerId] = InputAvailability.UPSTREAM_BLOCKED
                listener.onInputAvailabilityReported(workerId, blockReason, unavailableInputs)
                changed = true
            }
        } while (changed)
    }

    /**
     * Applies a worker's final state and sorts the outcome. A success always adds one success
     * result, while a failure is stored in `failures` and `inputAvailability` and is then either
     * reported or counted as a failed result.
     */
    private fun recordCompletion(
        workerResults: MutableList<Result<Unit>>,
        failures: MutableMap<String, Throwable>,
        inputAvailability: MutableMap<String, InputAvailability>,
        listener: RunEventListener,
        statesByWorkerId: MutableMap<String, ItemRunState>,
        hasRequiredInputs: Map<String, List<SchedulerDependency>>,
        workerId: String,
        outcome: ScheduledWorkerOutcome,
    ) {
        statesByWorkerId.transition(workerId, outcome.state)
        val result = outcome.result
        if (result.isSuccess) {
            workerResults += Result.success(Unit)
        } else {
            // Falls back to a synthetic error so that `failures` always holds a non-null
            // `Throwable`.
            val error = result.exceptionOrNull() ?: IllegalStateException("Worker $workerId returned a failed result without an error")
            failures[workerId] = error
            inputAvailability[workerId] = outcome.state.availability()
            // `hasRequiredInputs` is keyed by upstream worker. Example: if X feeds only an
            // optional input of Y and X fails, the listener is told X's state and no failure
            // result is added. If some consumer requires X, or X has no consumers, the failure is
            // added to `workerResults`.
            if (hasRequiredInputs.hasRequiredDependencies(workerId)) {
                listener.onWorkerStateChanged(workerId, outcome.state)
            } else {
                workerResults += Result.failure(error)
            }
        }
    }

    /**
     * Allows only PENDING to RUNNING, PENDING to a finished state, and RUNNING to a finished
     * state. Any change out of a finished state throws.
     */
    private fun MutableMap<String, ItemRunState>.transition(workerId: String, target: ItemRunState) {
        val current = getValue(workerId)
        val allowed =
            when (current) {
                ItemRunState.PENDING -> target == ItemRunState.RUNNING || target.isFinished
                ItemRunState.RUNNING -> target.isFinished
                else -> false
            }
        // `check` throws `IllegalStateException`; for example, BLOCKED to RUNNING is rejected
        // here.
        check(allowed) { "Invalid scheduler transition for $workerId: $current -> $target" }
        this[workerId] = target
    }

    /**
     * A missing state counts as not settled, so an unknown optional upstream would keep a worker
     * waiting.
     */
    private fun ItemRunState?.isSettled(): Boolean = this?.isFinished == true

    /**
     * States not listed here, such as SUCCEEDED or PARTIAL_SUCCESS, map to AVAILABLE.
     */
    private fun ItemRunState.availability(): InputAvailability =
        when (this) {
            ItemRunState.FAILED -> InputAvailability.UPSTREAM_FAILED
            ItemRunState.BLOCKED -> InputAvailability.UPSTREAM_BLOCKED
            ItemRunState.CANCELLED -> InputAvailability.UPSTREAM_CANCELLED
            ItemRunState.SKIPPED, ItemRunState.REUSED -> InputAvailability.UPSTREAM_SKIPPED
            ItemRunState.NOT_SELECTED -> InputAvailability.NOT_SELECTED
            else -> InputAvailability.AVAILABLE
        }

    /**
     * Dependencies on workers outside this workflow are dropped here, so they never gate readiness
     * or cause blocking.
     */
    private fun Map<String, List<SchedulerDependency>>.localDependencies(
        workersById: Map<String, WorkerInstance>,
        workerId: String,
    ): List<SchedulerDependency> =
        this[workerId].orEmpty().filter { it.workerId in workersById }

    private fun Map<String, List<SchedulerDependency>>.requiredInputsFor(
        workersById: Map<String, WorkerInstance>,
        workerId: String,
    ): List<SchedulerDependency> = localDependencies(workersById, workerId).filter(SchedulerDependency::required)

    private fun Map<String, List<SchedulerDependency>>.optionalInputsFor(
        workersById: Map<String, WorkerInstance>,
        workerId: String,
    ): List<SchedulerDependency> = localDependencies(workersById, workerId).filterNot(SchedulerDependency::required)

    /**
     * A required upstream in any of these states blocks its dependents. REUSED is not in this set,
     * and it counts as a success.
     */
    private val failedStates =
        setOf(
            ItemRunState.FAILED,
            ItemRunState.BLOCKED,
            ItemRunState.CANCELLED,
            ItemRunState.SKIPPED,
            ItemRunState.NOT_SELECTED,
        )

    /**
     * A required input counts as satisfied only in one of these states; PENDING and RUNNING
     * upstreams keep the dependent waiting.
     */
    private val successStates =
        setOf(
            ItemRunState.SUCCEEDED,
            ItemRunState.PARTIAL_SUCCESS,
            ItemRunState.REUSED,
        )

    /** True when the worker has downstream consumers and none of them require its output. */
    private fun Map<String, List<SchedulerDependency>>.hasRequiredDependencies(workerId: String): Boolean {
        // Called with the map keyed by upstream worker. A worker with no consumers returns false.
        val dependents = this[workerId].orEmpty()
        return dependents.isNotEmpty() && dependents.none(SchedulerDependency::required)
    }


    /**
     * The control-aware path is taken only when a compiled plan is given and the workflow has
     * controls. Otherwise the plain run is used even if a plan is present.
     */
    internal suspend fun execute(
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
            // `require` throws `IllegalArgumentException` when the compiled plan is invalid,
            // before any worker is launched.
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
            // The semaphore carries the concurrency limit. Unlike `run`, the limit is not coerced
            // here, and `Semaphore` requires at least one permit.
            return coroutineScope {
                val outcomes = mutableMapOf<String, ScheduledNodeOutcome>()
                // The `outcomes` map is created fresh for each run and handed to the run object,
                // so nothing carries over between calls.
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
        // The `coroutineScope` waits for every coroutine the control-aware run launches before
        // returning its result.
        return coroutineScope {
            ControlAwareSchedulerRun(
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

    /**
     * Flattens a node reference to the id of whichever kind it wraps, worker or control.
     */
    private fun WorkflowNodeRef.nodeId(): String = when (this) {
        is WorkflowNodeRef.Worker -> workerId
        is WorkflowNodeRef.Control -> controlId
    }

    /**
     * Ranks availability values by severity, from INVALID_STRUCTURED_CONTRACT at 8 down to
     * AVAILABLE at 0. Comparing two values therefore picks the more severe one; for example,
     * UPSTREAM_FAILED at 6 outranks MISSING at 1.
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
         * REUSED is in `reusableStatuses` but not in `successfulStatuses`; otherwise the two sets
         * are the same.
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
