package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef

/**
 * Plans which workers and controls a run executes from the workflow's run start, and run-order and
 * run-start helpers over a [WorkflowExecutionPlan].
 */
internal class WorkflowPlanner(
    private val workerTypes: WorkerTypeRegistry? = null,
    private val artifactResolver: (List<PinnedArtifactRef>) -> List<PinnedArtifact> = { emptyList() },
) {

    /**
     * The whole workflow runs from [RunStart.WorkflowStart]. From a worker or a Route, that node and
     * everything downstream of it run; the workers upstream are skipped, and a skipped worker whose
     * output an executed worker reads is reused when a pinned artifact of it exists, else it blocks
     * the reading worker.
     */
    fun plan(workflow: Workflow): WorkflowExecutionPlan {
        val workerIds = workflow.workers.map { it.id }.toSet()
        val controlIds = workflow.controls.map { it.id }.toSet()
        val dependencies = workflow.workers.associate { worker ->
            val fromConnections = workflow.effectiveConnections().filter { it.toWorkerId == worker.id }.map { it.fromWorkerId }
            val fromBindings = workflow.inputBindings.filter { it.workerId == worker.id }
                .flatMap { boundWorkerOutputs(it.binding) }.map { it.workerId }
            worker.id to (fromConnections + fromBindings).filterTo(linkedSetOf()) { it in workerIds }
        }
        // Successors over worker links, Route/Join links and a Route's decision source.
        val successors = LinkedHashMap<String, MutableSet<String>>()
        dependencies.forEach { (consumer, producers) -> producers.forEach { successors.getOrPut(it) { linkedSetOf() } += consumer } }
        workflow.controlConnections.forEach { connection ->
            val from = when (val source = connection.from) {
                is ControlOutputRef.RoutePathOutput -> source.routeId
                is ControlOutputRef.JoinOutput -> source.joinId
            }
            val to = when (val target = connection.to) {
                is WorkflowNodeRef.Worker -> target.workerId
                is WorkflowNodeRef.Control -> target.controlId
            }
            successors.getOrPut(from) { linkedSetOf() } += to
        }
        workflow.controls.forEach { control ->
            when (control) {
                is WorkflowControl.Route -> {
                    (control.decisionSource as? RouteDecisionSource.WorkerOutput)?.let {
                        successors.getOrPut(it.ref.workerId) { linkedSetOf() } += control.id
                    }
                    successors.getOrPut(control.id) { linkedSetOf() } += control.matchingJoinId
                }
                is WorkflowControl.Join -> Unit
            }
        }
        val start = when (val runStart = workflow.runStart) {
            RunStart.WorkflowStart -> null
            is RunStart.WorkerStart -> runStart.workerId
            is RunStart.ControlStart -> runStart.controlId
        }
        val reached: Set<String> = if (start == null) {
            workerIds + controlIds
        } else {
            val seen = linkedSetOf(start)
            val queue = ArrayDeque(listOf(start))
            while (queue.isNotEmpty()) {
                successors[queue.removeFirst()].orEmpty().forEach { if (seen.add(it)) queue.addLast(it) }
            }
            seen
        }
        val executable = workerIds.filterTo(linkedSetOf()) { it in reached }
        val skipped = workerIds - executable
        val pinnedByWorker = artifactResolver(pinnedArtifacts(workflow)).map { it.toRef().workerId }.toSet()
        val reused = linkedSetOf<String>()
        val blockers = mutableListOf<WorkflowExecutionBlocker>()
        executable.forEach { workerId ->
            val missing = dependencies[workerId].orEmpty().filter { it in skipped }
            missing.filter { it in pinnedByWorker }.forEach { reused += it }
            val unresolved = missing.filterNot { it in pinnedByWorker }.toSet()
            if (unresolved.isNotEmpty()) {
                blockers += WorkflowExecutionBlocker(
                    workerId = workerId,
                    dependencyWorkerIds = unresolved,
                    reason = "Upstream worker(s) ${unresolved.joinToString()} are skipped by the run start and have no pinned output.",
                    inputAvailability = workflow.effectiveConnections()
                        .filter { it.toWorkerId == workerId && it.fromWorkerId in unresolved }
                        .associate { it.toInputPortId to InputAvailability.UPSTREAM_SKIPPED },
                )
            }
        }
        return WorkflowExecutionPlan(
            executableWorkerIds = executable,
            skippedWorkerIds = skipped,
            reusedWorkerIds = reused,
            blockedWorkerIds = blockers.mapTo(linkedSetOf()) { it.workerId },
            dependenciesByWorkerId = dependencies,
            blockers = blockers,
            warnings = emptyList(),
            executableControlIds = controlIds.filterTo(linkedSetOf()) { it in reached },
            skippedControlIds = controlIds.filterTo(linkedSetOf()) { it !in reached },
        )
    }

// Orders the runnable workers so that dependencies come first, ties broken by position in the workflow.
// Workers left in a dependency cycle are appended in workflow order.
internal fun sortWorkerIds(
    plan: WorkflowExecutionPlan,
    workflow: Workflow,
): List<String> {
    val workerIds = plan.executableWorkerIds - plan.blockedWorkerIds
    if (workerIds.isEmpty()) return emptyList()

    val positions = workflow.workers.mapIndexed { index, worker -> worker.id to index }.toMap()
    // Dependencies outside the runnable set are dropped, so blocked workers never stall their
    // dependents.
    val pending = workerIds.associateWith { workerId ->
        plan.dependenciesByWorkerId[workerId].orEmpty().filterTo(linkedSetOf()) { it in workerIds }
    }.toMutableMap()

    val ordered = mutableListOf<String>()
    while (pending.isNotEmpty()) {
        // Each round emits every worker with no pending dependencies; ids absent from the workflow
        // sort last.
        val ready = pending.filterValues { it.isEmpty() }.keys.sortedBy { positions[it] ?: Int.MAX_VALUE }
        // Nothing ready while workers remain means each remaining worker is in or behind a cycle.
        if (ready.isEmpty()) {
            ordered += pending.keys.sortedBy { positions[it] ?: Int.MAX_VALUE }
            break
        }

        ordered += ready
        ready.forEach(pending::remove)
        pending.replaceAll { _, dependencies ->
            dependencies.apply { removeAll(ready.toSet()) }
        }
    }
    return ordered
}

internal fun describeRunStart(workflow: Workflow): String = when (val runStart = workflow.runStart) {
    RunStart.WorkflowStart -> "Whole workflow"
    is RunStart.WorkerStart -> {
        // Falls back to the raw id when no worker matches.
        val workerName = workflow.workers.firstOrNull { it.id == runStart.workerId }?.effectiveDisplayName
            ?: runStart.workerId
        "From '$workerName' and continuing downstream"
    }

    is RunStart.ControlStart -> {
        val controlName = workflow.controls.firstOrNull { it.id == runStart.controlId }?.name
            ?: runStart.controlId
        "From Route '$controlName' and continuing downstream"
    }
}
}

/** The worker outputs that an input binding reads. */
internal fun boundWorkerOutputs(binding: InputBinding): List<OutputPortRef> = when (binding) {
    is InputBinding.WorkerOutputs -> binding.refs
    is InputBinding.Mixed -> binding.workerOutputs
    else -> emptyList()
}
