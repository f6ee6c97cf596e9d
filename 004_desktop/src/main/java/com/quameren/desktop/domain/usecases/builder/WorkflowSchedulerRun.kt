package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.desktop.domain.models.builder.RoutePathRunStatus
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowGraph
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** An upstream link whose producer ended without usable output, with the availability it reports. */
internal data class UnavailableDependency(
    val dependency: SchedulerDependency,
    val availability: InputAvailability,
)

/** The scheduler's event callbacks. */
internal typealias RunEventSink = SchedulerCallbacks

internal typealias ItemRunResult = ItemRunState

/** The terminal state of one scheduled node and the result it contributed. */
internal data class ScheduledNodeOutcome(
    val state: ItemRunState,
    val result: Result<Unit>,
)

private val SUCCESS_STATES = setOf(ItemRunState.SUCCEEDED, ItemRunState.PARTIAL_SUCCESS, ItemRunState.REUSED)

private fun ItemRunState.toAvailability(): InputAvailability = when (this) {
    ItemRunState.FAILED -> InputAvailability.UPSTREAM_FAILED
    ItemRunState.BLOCKED -> InputAvailability.UPSTREAM_BLOCKED
    ItemRunState.CANCELLED -> InputAvailability.UPSTREAM_CANCELLED
    ItemRunState.SKIPPED -> InputAvailability.UPSTREAM_SKIPPED
    ItemRunState.NOT_SELECTED -> InputAvailability.NOT_SELECTED
    else -> InputAvailability.AVAILABLE
}

private fun ScheduledWorkerOutcome.toNodeOutcome(): ScheduledNodeOutcome =
    ScheduledNodeOutcome(state, result.map { })

/**
 * Runs a workflow without controls: a worker starts once every required upstream succeeded and
 * every optional upstream settled; at most [limit] workers run at once.
 */
internal class WorkflowSchedulerRun(
    private val workflow: Workflow,
    private val incomingByTarget: Map<String, List<SchedulerDependency>>,
    private val planLaunch: suspend (workerId: String, failedUpstream: List<UnavailableDependency>) -> LaunchState,
    private val executeWorker: suspend (workerId: String, launch: ScheduledWorkerLaunch) -> ScheduledWorkerOutcome,
    private val eventSink: RunEventSink,
    private val limit: Semaphore,
    private val outcomes: MutableMap<String, ScheduledNodeOutcome>,
) {
    suspend fun run(): SchedulerExecutionResult = coroutineScope {
        val workerIds = workflow.workers.map { it.id }.toSet()
        val states = workflow.workers.associate { it.id to ItemRunState.PENDING }.toMutableMap()
        val pending = workflow.workers.mapTo(LinkedHashSet()) { it.id }
        val running = LinkedHashMap<String, Deferred<ScheduledWorkerOutcome>>()
        val results = mutableListOf<Result<Unit>>()
        fun deps(workerId: String) = incomingByTarget[workerId].orEmpty().filter { it.workerId in workerIds }
        fun settle(workerId: String, outcome: ScheduledNodeOutcome) {
            states[workerId] = outcome.state
            outcomes[workerId] = outcome
            eventSink.recordState(workerId, outcome.state)
            results += outcome.result
        }
        while (pending.isNotEmpty() || running.isNotEmpty()) {
            // A required upstream that ended without success blocks its dependents.
            var changed = true
            while (changed) {
                changed = false
                pending.filter { id ->
                    deps(id).any { it.required && states.getValue(it.workerId).isFinished && states.getValue(it.workerId) !in SUCCESS_STATES }
                }.forEach { id ->
                    val unavailable = deps(id)
                        .filter { states.getValue(it.workerId).isFinished && states.getValue(it.workerId) !in SUCCESS_STATES }
                        .associate { it.inputPortId to states.getValue(it.workerId).toAvailability() }
                    pending.remove(id)
                    eventSink.updateInputAvailability(id, "Required upstream input is unavailable.", unavailable)
                    // The upstream's own failure is already among the results; the blocked
                    // reader adds none.
                    states[id] = ItemRunState.BLOCKED
                    outcomes[id] = ScheduledNodeOutcome(ItemRunState.BLOCKED, Result.success(Unit))
                    eventSink.recordState(id, ItemRunState.BLOCKED)
                    changed = true
                }
            }
            val ready = pending.filter { id -> deps(id).all { states.getValue(it.workerId).isFinished } }
            ready.forEach { id ->
                pending.remove(id)
                val failedUpstream = deps(id)
                    .filter { states.getValue(it.workerId) !in SUCCESS_STATES }
                    .map { UnavailableDependency(it, states.getValue(it.workerId).toAvailability()) }
                when (val launch = planLaunch(id, failedUpstream)) {
                    is LaunchState.Ready -> {
                        states[id] = ItemRunState.RUNNING
                        eventSink.recordState(id, ItemRunState.RUNNING)
                        running[id] = async { limit.withPermit { executeWorker(id, launch.launch) } }
                    }
                    is LaunchState.Blocked -> {
                        eventSink.updateInputAvailability(id, launch.reason, launch.inputAvailability)
                        settle(id, ScheduledNodeOutcome(ItemRunState.BLOCKED, Result.failure(launch.error)))
                    }
                }
            }
            if (running.isEmpty() && pending.isNotEmpty() && ready.isEmpty()) {
                val blocked = pending.toList()
                val error = SchedulerDeadlockException(blocked, blocked, "No workers can start; pending workers: ${blocked.joinToString()}")
                eventSink.onDeadlock(error)
                blocked.forEach { settle(it, ScheduledNodeOutcome(ItemRunState.BLOCKED, Result.failure(error))) }
                pending.clear()
            } else if (running.isNotEmpty()) {
                val (id, outcome) = select<Pair<String, ScheduledWorkerOutcome>> {
                    running.forEach { (workerId, job) -> job.onAwait { workerId to it } }
                }
                running.remove(id)
                settle(id, outcome.toNodeOutcome())
            }
        }
        SchedulerExecutionResult(results, states.toMap())
    }
}

/**
 * Runs a workflow with Route and Join controls along the compiled plan's topological order. A
 * Route asks [resolveExecutionDecision] for its path; nodes gated on another path of that Route end
 * NOT_SELECTED, and an exclusive input group reads the source on the selected path.
 */
internal class ControlAwareSchedulerRun(
    private val workflow: Workflow,
    private val compiledWorkflow: ControlFlowGraph,
    private val incomingByTarget: Map<String, List<SchedulerDependency>>,
    private val runWorker: suspend (workerId: String, launch: ScheduledWorkerLaunch) -> ScheduledWorkerOutcome,
    private val eventSink: RunEventSink,
    private val resolveExecutionDecision: suspend (controlId: String) -> ExecutionDecision,
    private val planControlLaunch: suspend (
        controlId: String,
        failedUpstream: List<UnavailableDependency>,
        runtimeInputs: RuntimeInputSelection,
    ) -> LaunchState?,
) {
    suspend fun run(): SchedulerExecutionResult {
        val workerIds = workflow.workers.map { it.id }.toSet()
        val workerStates = workflow.workers.associate { it.id to ItemRunState.PENDING }.toMutableMap()
        val controlStates = workflow.controls.associate { it.id to ItemRunState.PENDING }.toMutableMap()
        val selectedPaths = LinkedHashMap<String, String>()
        val results = mutableListOf<Result<Unit>>()

        fun stateOf(node: WorkflowNodeRef): ItemRunState? = when (node) {
            is WorkflowNodeRef.Worker -> workerStates[node.workerId]
            is WorkflowNodeRef.Control -> controlStates[node.controlId]
        }

        fun record(node: WorkflowNodeRef, state: ItemRunState) {
            when (node) {
                is WorkflowNodeRef.Worker -> workerStates[node.workerId] = state
                is WorkflowNodeRef.Control -> controlStates[node.controlId] = state
            }
            eventSink.recordState(node.id(), state)
        }

        for (node in compiledWorkflow.topologicalOrder) {
            // A node on a path that its Route did not select never runs; one behind a Route that
            // did not decide is blocked.
            val gates = compiledWorkflow.gateStackByNode[node].orEmpty()
            if (gates.any { controlStates[it.routeId] !in SUCCESS_STATES && controlStates[it.routeId] != ItemRunState.NOT_SELECTED }) {
                record(node, ItemRunState.BLOCKED)
                continue
            }
            if (gates.any { selectedPaths[it.routeId] != it.pathId }) {
                record(node, ItemRunState.NOT_SELECTED)
                continue
            }
            when (node) {
                is WorkflowNodeRef.Control -> when (val control = workflow.controls.firstOrNull { it.id == node.controlId }) {
                    is WorkflowControl.Route -> {
                        when (val decision = resolveExecutionDecision(control.id)) {
                            is ExecutionDecision.Decided -> {
                                selectedPaths[control.id] = decision.selectedPathId
                                record(node, ItemRunState.SUCCEEDED)
                                compiledWorkflow.routePlans[control.id]?.membersByPathId?.forEach { (pathId, members) ->
                                    if (pathId != decision.selectedPathId) {
                                        eventSink.onRouteRunFinished(
                                            control.id, ItemRunState.NOT_SELECTED, pathId,
                                            RoutePathRunStatus.NOT_SELECTED, members.map { it.id() },
                                        )
                                    } else {
                                        eventSink.onRouteDispatched(control.id, control.id, pathId)
                                    }
                                }
                            }
                            is ExecutionDecision.Blocked -> {
                                record(node, ItemRunState.BLOCKED)
                                results += Result.failure(decision.error)
                            }
                        }
                    }
                    is WorkflowControl.Join -> {
                        val routeState = controlStates[control.routeId]
                        record(node, if (routeState in SUCCESS_STATES) ItemRunState.SUCCEEDED else ItemRunState.BLOCKED)
                        val pathId = selectedPaths[control.routeId]
                        if (pathId != null) {
                            val members = compiledWorkflow.routePlans[control.routeId]?.membersByPathId?.get(pathId).orEmpty()
                            val memberStates = members.mapNotNull { stateOf(it) }
                            val pathState = when {
                                memberStates.all { it in SUCCESS_STATES } -> ItemRunState.SUCCEEDED
                                memberStates.any { it == ItemRunState.CANCELLED } -> ItemRunState.CANCELLED
                                else -> ItemRunState.FAILED
                            }
                            val pathStatus = when (pathState) {
                                ItemRunState.SUCCEEDED -> RoutePathRunStatus.SUCCEEDED
                                ItemRunState.CANCELLED -> RoutePathRunStatus.CANCELLED
                                else -> RoutePathRunStatus.FAILED
                            }
                            eventSink.onRouteRunFinished(control.routeId, pathState, pathId, pathStatus, emptyList())
                        }
                    }
                    null -> record(node, ItemRunState.SKIPPED)
                }
                is WorkflowNodeRef.Worker -> {
                    val workerId = node.workerId
                    if (workerId !in workerIds) continue
                    val deps = incomingByTarget[workerId].orEmpty().filter { it.workerId in workerIds }
                    val groups = compiledWorkflow.exclusiveGroupsByTargetPort.filterKeys { it.workerId == workerId }.values
                    val selectedByGroup = LinkedHashMap<String, OutputPortRef>()
                    groups.forEach { group ->
                        group.sourcePathIds.entries
                            .firstOrNull { (ref, pathId) ->
                                selectedPaths.values.contains(pathId) && workerStates[ref.workerId] in SUCCESS_STATES
                            }
                            ?.let { selectedByGroup[group.definition.id] = it.key }
                    }
                    val grouped = groups.flatMap { group -> group.sourcePathIds.keys.map { group.definition.targetInputPortId to it.workerId } }.toSet()
                    val unavailableRefs = groups.flatMap { it.sourcePathIds.keys }
                        .filter { workerStates[it.workerId] !in SUCCESS_STATES }
                        .associateWith { workerStates.getValue(it.workerId).toAvailability() }
                    val missing = deps.filter { dep ->
                        (dep.inputPortId to dep.workerId) !in grouped && workerStates.getValue(dep.workerId) !in SUCCESS_STATES
                    }
                    if (missing.any { it.required }) {
                        val availability = missing.associate { it.inputPortId to workerStates.getValue(it.workerId).toAvailability() }
                        eventSink.updateInputAvailability(workerId, "Required upstream input is unavailable.", availability)
                        record(node, ItemRunState.BLOCKED)
                        continue
                    }
                    val failedUpstream = missing.map {
                        UnavailableDependency(it, workerStates.getValue(it.workerId).toAvailability())
                    }
                    val runtimeInputs = RuntimeInputSelection(unavailableRefs, selectedByGroup)
                    when (val launch = planControlLaunch(workerId, failedUpstream, runtimeInputs)) {
                        is LaunchState.Ready -> {
                            record(node, ItemRunState.RUNNING)
                            val outcome = runWorker(workerId, launch.launch).toNodeOutcome()
                            record(node, outcome.state)
                            results += outcome.result
                        }
                        is LaunchState.Blocked -> {
                            eventSink.updateInputAvailability(workerId, launch.reason, launch.inputAvailability)
                            record(node, ItemRunState.BLOCKED)
                            results += Result.failure(launch.error)
                        }
                        null -> record(node, ItemRunState.SKIPPED)
                    }
                }
            }
        }
        return SchedulerExecutionResult(results, workerStates.toMap(), controlStates.toMap(), selectedPaths.toMap())
    }

    private fun WorkflowNodeRef.id(): String = when (this) {
        is WorkflowNodeRef.Worker -> workerId
        is WorkflowNodeRef.Control -> controlId
    }
}
