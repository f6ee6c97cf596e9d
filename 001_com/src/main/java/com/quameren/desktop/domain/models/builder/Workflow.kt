package com.quameren.desktop.domain.models.builder

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A workflow as the builder edits it: worker instances on a canvas, the connections and input
 * bindings between them, flow controls (routes and joins) with their edges and exclusive input
 * groups, the run start, the primary output and the canvas view. The stored row is
 * [com.quameren.desktop.database.Workflow]; every edit returns a new copy.
 */
@Serializable
data class Workflow(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String = "",
    val workers: List<WorkerInstance> = emptyList(),
    val connections: List<WorkflowConnection> = emptyList(),
    val inputBindings: List<WorkflowInputBinding> = emptyList(),
    val canvasItems: List<CanvasItemMetadata> = emptyList(),
    val canvasZoom: Float = 1f,
    val canvasCameraCenter: CanvasPosition? = null,
    val runStart: RunStart = RunStart.WorkflowStart,
    val primaryOutput: WorkflowPrimaryOutput? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val controls: List<WorkflowControl> = emptyList(),
    val controlConnections: List<WorkflowControlConnection> = emptyList(),
    val exclusiveInputGroups: List<WorkflowExclusiveInputGroup> = emptyList(),
) {
    /**
     * The connections that can be stored and run: both ends name a worker of this workflow, and
     * each connection counts once.
     */
    fun effectiveConnections(): List<WorkflowConnection> {
        val workerIds = workers.mapTo(HashSet()) { it.id }
        return connections
            .filter { it.fromWorkerId in workerIds && it.toWorkerId in workerIds }
            .distinct()
    }

    /**
     * The declared primary output while its worker exists; otherwise the one worker that feeds no
     * other worker, when there is exactly one.
     */
    fun effectivePrimaryOutput(): WorkflowPrimaryOutput? {
        primaryOutput?.takeIf { declared -> workers.any { it.id == declared.workerId } }?.let { return it }
        val sources = effectiveConnections().mapTo(HashSet()) { it.fromWorkerId }
        val sinks = workers.filter { it.id !in sources }
        return sinks.singleOrNull()?.let { WorkflowPrimaryOutput(workerId = it.id) }
    }

    /**
     * Structural checks that do not need the worker catalog: a name, something to run, unique
     * ids, edges and bindings that name existing workers, no cycle between workers, and a run
     * start and primary output that point at existing nodes.
     */
    fun validateBasic(): Result<Unit> =
        runCatching {
            require(name.isNotBlank()) { "Workflow name must not be blank" }
            require(workers.isNotEmpty() || controls.isNotEmpty()) {
                "Workflow must contain at least one worker or flow control"
            }
            val workerIds = workers.map { it.id }
            val duplicateWorker = workerIds.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.firstOrNull()
            require(duplicateWorker == null) { "Duplicate worker id: $duplicateWorker" }
            val controlIds = controls.map { it.id }
            val duplicateControl = controlIds.groupingBy { it }.eachCount().filterValues { it > 1 }.keys.firstOrNull()
            require(duplicateControl == null) { "Duplicate flow-control id: $duplicateControl" }
            val known = workerIds.toSet()
            connections.forEach { connection ->
                require(connection.fromWorkerId in known) {
                    "Connection starts at unknown worker ${connection.fromWorkerId}"
                }
                require(connection.toWorkerId in known) {
                    "Connection ends at unknown worker ${connection.toWorkerId}"
                }
                require(connection.fromWorkerId != connection.toWorkerId) {
                    "Worker ${connection.fromWorkerId} cannot be connected to itself"
                }
            }
            inputBindings.forEach { binding ->
                require(binding.workerId in known) { "Input binding names unknown worker ${binding.workerId}" }
            }
            require(!hasWorkerCycle()) { "Workflow connections form a cycle" }
            when (val start = runStart) {
                RunStart.WorkflowStart -> Unit
                is RunStart.WorkerStart -> require(start.workerId in known) {
                    "Run start names unknown worker ${start.workerId}"
                }
                is RunStart.ControlStart -> require(start.controlId in controlIds) {
                    "Run start names unknown flow control ${start.controlId}"
                }
            }
            primaryOutput?.let { output ->
                require(output.workerId in known) { "Primary output names unknown worker ${output.workerId}" }
            }
        }

    /** Depth-first search over worker-to-worker connections. */
    private fun hasWorkerCycle(): Boolean {
        val successors = effectiveConnections().groupBy({ it.fromWorkerId }, { it.toWorkerId })
        val done = HashSet<String>()
        val onPath = HashSet<String>()

        fun visit(id: String): Boolean {
            if (id in onPath) return true
            if (!done.add(id)) return false
            onPath += id
            val cyclic = successors[id].orEmpty().any(::visit)
            onPath -= id
            return cyclic
        }
        return workers.any { visit(it.id) }
    }
}
