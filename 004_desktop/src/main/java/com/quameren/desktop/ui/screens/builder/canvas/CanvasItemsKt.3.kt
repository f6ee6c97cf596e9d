package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl

private fun layoutControls(
    workflow: Workflow,
    metadataByKey: Map<String, CanvasItemMetadata>,
): Map<String, ItemPlacement> {
    val authored = workflow.canvasItems
        .filter { it.kind == CanvasItemKind.CONTROL && it.controlId != null && it.runId == null }
        .associate { it.controlId!! to placementOf(it.position) }

    val routeIndex = workflow.controls
        .filterIsInstance<WorkflowControl.Route>()
        .mapIndexed { idx, route -> route.id to idx }
        .toMap()

    val placements = mutableMapOf<String, ItemPlacement>()
    workflow.controls.forEach { control ->
        val fallback = when (control) {
            // Routes are laid out on a grid of three columns.
            is WorkflowControl.Route -> {
                val idx = routeIndex.getValue(control.id)
                // Example: index 4 gives column 1, row 1, so (1120, 440).
                ItemPlacement(360f + idx % 3 * 760f, 80f + idx / 3 * 360f)
            }
            // A join sits to the right of its route.
            is WorkflowControl.Join -> {
                // Uses the route's authored position or its grid cell, not its metadata override.
                // A route missing from the controls falls back to index 0.
                val routeFallback = authored[control.routeId] ?: run {
                    val idx = routeIndex[control.routeId] ?: 0
                    ItemPlacement(360f + idx % 3 * 760f, 80f + idx / 3 * 360f)
                }
                ItemPlacement(routeFallback.x + 620f, routeFallback.y)
            }
        }
        val authoredPlacement = authored[control.id]
        val override = metadataByKey[controlKey(control.id)]?.position?.let(::placementOf)
        placements[control.id] = override ?: authoredPlacement ?: fallback
    }
    return placements
}

private fun describeRouteSource(source: RouteDecisionSource, workflow: Workflow): String = when (source) {
    is RouteDecisionSource.WorkerOutput -> {
        workflow.workers.firstOrNull { it.id == source.ref.workerId }?.let { worker ->
            "${worker.effectiveDisplayName} · ${source.ref.outputPortId}"
        } ?: "Missing worker output"
    }
    is RouteDecisionSource.PinnedArtifact -> "Pinned run output"
    is RouteDecisionSource.ProjectPath ->
        source.projectRelativePath.takeIf { it != "input/choose-route-source" }?.takeIf { it.isNotBlank() }
            ?: "Choose a source"
}

private fun findRootWorkerIds(workflow: Workflow, connections: List<WorkflowConnection>): Set<String> {
    // Targets from unknown source workers still count, so their targets are not roots.
    val targets = connections.map { it.toWorkerId }.toSet()
    return workflow.workers.map { it.id }.filterNot { it in targets }.toSet()
}

private fun reachableWorkerIds(workflow: Workflow, connections: List<WorkflowConnection>): Set<String>? {
    val startId = (workflow.runStart as? RunStart.WorkerStart)?.workerId ?: return null
    val workerIds = workflow.workers.map { it.id }.toSet()
    // An empty set means the start worker no longer exists. Null means the run does not start at a
    // worker.
    if (startId !in workerIds) return emptySet()
    val outgoing = connections.filter { it.fromWorkerId in workerIds && it.toWorkerId in workerIds }.groupBy { it.fromWorkerId }
    val visited = mutableSetOf<String>()
    val queue = ArrayDeque<String>().apply { add(startId) }
    while (queue.isNotEmpty()) {
        val current = queue.removeFirst()
        // Skips ids queued more than once, so cycles end.
        if (!visited.add(current)) continue
        outgoing[current].orEmpty().forEach { edge ->
            if (edge.toWorkerId !in visited) queue.add(edge.toWorkerId)
        }
    }
    return visited
}

private fun layoutWorkers(
    workflow: Workflow,
    connections: List<WorkflowConnection>,
    metadataByKey: Map<String, CanvasItemMetadata>,
): Map<String, ItemPlacement> {
    val authored = workflow.canvasItems
        .filter { it.kind == CanvasItemKind.WORKER && it.workerId != null && it.runId == null }
        .associate { it.workerId!! to placementOf(it.position) }

    val levels = computeWorkerLevels(workflow, connections)
    val slotsByLevel = mutableMapOf<Int, Int>()

    val placements = mutableMapOf<String, ItemPlacement>()
    workflow.workers.forEach { worker ->
        val level = levels[worker.id] ?: 0
        // Slots count workers per level in workflow order. A slot is used even when an override or
        // authored position wins, so fallback lanes do not shift.
        val slot = slotsByLevel.getOrDefault(level, 0)
        slotsByLevel[level] = slot + 1
        val fallback = defaultPlacement(level = level, lane = slot)
        val override = metadataByKey[workerKey(worker.id)]?.position?.let(::placementOf)
        // Priority: metadata override, then authored canvas item, then computed fallback.
        placements[worker.id] = override ?: authored[worker.id] ?: fallback
    }
    return placements
}

// Longest-path level of each worker, relaxed at most once per worker.
private fun computeWorkerLevels(workflow: Workflow, connections: List<WorkflowConnection>): Map<String, Int> {
    val workerIds = workflow.workers.map { it.id }.toSet()
    val levels = workflow.workers.associate { it.id to 0 }.toMutableMap()
    // Dropping edges to or from unknown workers keeps getValue from throwing.
    val edges = connections.filter { it.fromWorkerId in workerIds && it.toWorkerId in workerIds }
    repeat(workflow.workers.size.coerceAtLeast(1)) {
        var changed = false
        edges.forEach { edge ->
            val candidate = (levels.getValue(edge.fromWorkerId)) + 1
            if (candidate > levels.getValue(edge.toWorkerId)) {
                levels[edge.toWorkerId] = candidate
                changed = true
            }
        }
        // No level rose in this pass, so the levels are final.
        if (!changed) return levels
    }
    return levels
}
