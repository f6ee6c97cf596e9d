/*
 * Picks which worker output to show as the result of a workflow run. Runs with no control states
 * and no route decisions use the effective primary output directly. All other runs go through
 * resolveRunOutput, which tries the declared primary output first. It then ranks completed sink
 * workers by whether a succeeded join reaches them and by topological position. Its last fallback
 * is a route whose chosen path ends successfully. The ordering and reachability helpers share the
 * same worker-to-worker edges, built from connections plus input bindings.
 */
package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.InputBinding

/**
 * Worker statuses counted as completed; a reused result counts the same as a fresh success.
 */
private val successStatuses = setOf(
    WorkerRunStatus.SUCCEEDED,
    WorkerRunStatus.PARTIAL_SUCCESS,
    WorkerRunStatus.REUSED,
)

fun resolvePrimaryOutput(manifest: WorkflowRunManifest): ResolvedOutput? {
    // Fast path for runs that recorded no routing. A worker with no recorded state is still
    // resolved; only a recorded non-success status blocks it.
    if (manifest.controlStates.isEmpty() && manifest.routeDecisions.isEmpty()) {
        val declared = manifest.workflowSnapshot.effectivePrimaryOutput() ?: return null
        val state = manifest.workerStates.firstOrNull { it.workerId == declared.workerId }
        if (state != null && state.status !in successStatuses) return null
        // The result is flagged explicit only when the effective output equals the snapshot's
        // primaryOutput exactly.
        return resolveOutput(manifest, declared, declared == manifest.workflowSnapshot.primaryOutput)
    }
    // Route labels and Unresolved both collapse to null here.
    return (resolveRunOutput(manifest) as? RunResolution.Resolved)?.output
}

fun resolveRunOutput(manifest: WorkflowRunManifest): RunResolution {
    val completedWorkers = manifest.workerStates
        .filter { it.status in successStatuses }
        .map { it.workerId }
        .toSet()
    val declared = manifest.workflowSnapshot.primaryOutput
    // The declared output wins even if its port has no artifacts. It falls through only when
    // resolveOutput finds no matching worker in the snapshot.
    if (declared != null && declared.workerId in completedWorkers) {
        resolveOutput(manifest, declared, isPrimary = true)?.let { return RunResolution.Resolved(it) }
    }

    val routeSelections = manifest.routeDecisions.associate { it.routeId to it.selectedPathId }
    // Position of each node in topological order; a worker missing from the map sorts as -1 below.
    val order = topologicalOrder(manifest.workflowSnapshot).withIndex().associate { it.value to it.index }
    val successors = connectionPairs(manifest.workflowSnapshot).groupBy({ it.first }, { it.second })
    // Completed workers none of whose successors completed.
    val sinks = manifest.workflowSnapshot.workers
        .filter { it.id in completedWorkers }
        .filter { sink -> successors[sink.id].orEmpty().none { it in completedWorkers } }
    val joinSucceeded = manifest.controlStates
        .filter { it.kind == WorkflowControlKind.JOIN && it.status == ControlRunStatus.SUCCEEDED }
        .map { it.controlId }
        .toSet()
    // Sinks are sorted by join reachability first, then later topological position, then larger
    // id. For example, sink A reached by a join at position 3 beats unreached sink B at position
    // 7. A sink is taken only if its chosen port has artifacts.
    val reachedByJoin = reachableWorkerIds(manifest.workflowSnapshot, joinSucceeded)

    // Prefer sinks downstream of a succeeded join, then the latest in topological order.
    sinks
        .sortedWith(compareByDescending<WorkerInstance> { it.id in reachedByJoin }
            .thenByDescending { order[WorkflowNodeRef.Worker(it.id)] ?: -1 }
            .thenByDescending { it.id })
        .forEach { sink ->
            resolveOutput(manifest, WorkflowPrimaryOutput(sink.id), isPrimary = false)
                ?.takeIf { it.artifacts.isNotEmpty() }
                ?.let { return RunResolution.Resolved(it) }
        }

    // Checked only after no sink produced artifacts. The first route in snapshot order whose
    // recorded path is END_SUCCESSFULLY supplies its label.
    manifest.workflowSnapshot.controls
        .filterIsInstance<WorkflowControl.Route>()
        .forEach { route ->
            val path = routeSelections[route.id]
                ?.let { selected -> route.paths.firstOrNull { it.id == selected } }
            if (path?.terminal == RoutePathTerminal.END_SUCCESSFULLY) {
                return RunResolution.Route(path.label)
            }
        }
    return RunResolution.Unresolved
}

private fun resolveOutput(
    manifest: WorkflowRunManifest,
    declared: WorkflowPrimaryOutput,
    isPrimary: Boolean,
): ResolvedOutput? {
    val worker = manifest.workflowSnapshot.workers.firstOrNull { it.id == declared.workerId } ?: return null
    val outputs = manifest.outputManifests.firstOrNull { it.workerId == declared.workerId }?.outputsByPort
    // An explicit port id is looked up directly and yields null if absent. Otherwise the first
    // port with artifacts is taken, falling back to the first port.
    val port = if (declared.outputPortId != null) {
        outputs?.get(declared.outputPortId)
    } else {
        outputs?.values?.firstOrNull { it.artifacts.isNotEmpty() } ?: outputs?.values?.firstOrNull()
    }
    // Built even when the worker has no output manifest; the artifacts are then empty and the port
    // id falls back to the declared one.
    return ResolvedOutput(
        workerId = declared.workerId,
        workerDisplayName = worker.effectiveDisplayName,
        outputPortId = port?.outputPortId ?: declared.outputPortId,
        outputPortLabel = port?.outputPortLabel,
        artifacts = port?.artifacts.orEmpty(),
        explicit = isPrimary,
    )
}

/**
 * A binding that reads another worker's outputs counts as an edge from that worker to the bound
 * worker. distinct drops pairs that also appear as direct connections.
 */
private fun connectionPairs(workflow: Workflow): List<Pair<String, String>> {
    val direct = workflow.connections.map { it.fromWorkerId to it.toWorkerId }
    val bound = workflow.inputBindings.flatMap { binding ->
        when (val input = binding.binding) {
            is InputBinding.WorkerOutputs -> input.refs.map { it.workerId to binding.workerId }
            is InputBinding.Mixed -> input.workerOutputs.map { it.workerId to binding.workerId }
            else -> emptyList()
        }
    }
    return (direct + bound).distinct()
}

/**
 * Kahn's algorithm applied layer by layer. Each ready layer is sorted by nodeKey, so the order is
 * deterministic.
 */
private fun topologicalOrder(workflow: Workflow): List<WorkflowNodeRef> {
    val nodes = workflow.workers.map { WorkflowNodeRef.Worker(it.id) } +
        workflow.controls.map { WorkflowNodeRef.Control(it.id) }
    val edges = mutableListOf<Pair<WorkflowNodeRef, WorkflowNodeRef>>()
    connectionPairs(workflow).forEach { edges += WorkflowNodeRef.Worker(it.first) to WorkflowNodeRef.Worker(it.second) }
    workflow.controls.filterIsInstance<WorkflowControl.Route>().forEach { route ->
        (route.decisionSource as? RouteDecisionSource.WorkerOutput)
            ?.ref
            ?.workerId
            ?.let { edges += WorkflowNodeRef.Worker(it) to WorkflowNodeRef.Control(route.id) }
        // Keeps each join after the route that opens it.
        edges += WorkflowNodeRef.Control(route.id) to WorkflowNodeRef.Control(route.matchingJoinId)
    }
    workflow.controlConnections.forEach { connection ->
        val from = when (val ref = connection.from) {
            is ControlOutputRef.RoutePathOutput -> WorkflowNodeRef.Control(ref.routeId)
            is ControlOutputRef.JoinOutput -> WorkflowNodeRef.Control(ref.joinId)
        }
        edges += from to connection.to
    }
    val distinctEdges = edges.distinct()
    // A predecessor that is not a worker or control of the workflow is never removed, so its
    // target ends up in the cycle fallback.
    val incoming = nodes.associateWithTo(mutableMapOf()) { node ->
        distinctEdges.filter { it.second == node }.map { it.first }.toMutableSet()
    }
    val remaining = incoming.toMutableMap()
    val output = mutableListOf<WorkflowNodeRef>()
    while (remaining.isNotEmpty()) {
        // Example: nodes w:a and c:r with no incoming edges give c:r before w:a, since "c:" sorts
        // first.
        val ready = remaining.filterValues { it.isEmpty() }.keys.sortedBy { it.nodeKey() }
        // A cycle remains: append the rest in key order.
        if (ready.isEmpty()) return output + remaining.keys.sortedBy { it.nodeKey() }
        output += ready
        ready.forEach { remaining.remove(it) }
        // Mutates the predecessor sets created above, so nodes whose last predecessor was just
        // emitted become ready next round.
        remaining.replaceAll { _, value -> value.also { it.removeAll(ready.toSet()) } }
    }
    return output
}

/**
 * Breadth-first walk from the control-connection targets of the succeeded controls. The seed
 * controls themselves are not visited unless reached again, and only workers are returned.
 */
private fun reachableWorkerIds(workflow: Workflow, succeededControls: Set<String>): Set<String> {
    if (succeededControls.isEmpty()) return emptySet()
    val workerSuccessors = connectionPairs(workflow).groupBy({ it.first }, { it.second })
    val controlSuccessors = workflow.controlConnections.groupBy { connection ->
        when (val ref = connection.from) {
            is ControlOutputRef.RoutePathOutput -> ref.routeId
            is ControlOutputRef.JoinOutput -> ref.joinId
        }
    }
    val controlsById = workflow.controls.associateBy { it.id }
    val queue = ArrayDeque<WorkflowNodeRef>()
    succeededControls.forEach { id -> controlSuccessors[id].orEmpty().forEach { queue += it.to } }
    val visited = mutableSetOf<WorkflowNodeRef>()
    while (queue.isNotEmpty()) {
        val node = queue.removeFirst()
        // The visited check stops cycles from looping forever.
        if (!visited.add(node)) continue
        when (node) {
            is WorkflowNodeRef.Worker -> workerSuccessors[node.workerId].orEmpty().forEach { queue += WorkflowNodeRef.Worker(it) }
            is WorkflowNodeRef.Control -> {
                when (val control = controlsById[node.controlId]) {
                    is WorkflowControl.Route -> {
                        controlSuccessors[control.id].orEmpty().forEach { queue += it.to }
                        // Traversal through a route also continues into its matching join.
                        queue += WorkflowNodeRef.Control(control.matchingJoinId)
                    }
                    is WorkflowControl.Join -> controlSuccessors[control.id].orEmpty().forEach { queue += it.to }
                    // An unknown control id ends that branch.
                    null -> Unit
                }
            }
        }
    }
    return visited.filterIsInstance<WorkflowNodeRef.Worker>().mapTo(mutableSetOf()) { it.workerId }
}

/**
 * The prefixes keep a worker and a control with the same id apart when sorting.
 */
private fun WorkflowNodeRef.nodeKey(): String = when (this) {
    is WorkflowNodeRef.Worker -> "w:$workerId"
    is WorkflowNodeRef.Control -> "c:$controlId"
}
