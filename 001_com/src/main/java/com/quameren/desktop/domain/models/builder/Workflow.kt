package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File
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

    // ---- Graph edits ----

    fun addConnection(connection: WorkflowConnection): Workflow =
        if (connection in connections) this else copy(connections = connections + connection)

    fun removeConnection(connection: WorkflowConnection): Workflow =
        copy(connections = connections.filterNot { it == connection })

    /**
     * Removes the worker with everything that names it: its connections, its bindings and the
     * bindings that read its outputs, its canvas items, flow-control edges and exclusive groups
     * that use it, and a run start or primary output on it.
     */
    fun deleteWorker(workerId: String): Workflow {
        require(workers.any { it.id == workerId }) { "Worker not found: $workerId" }
        return copy(
            workers = workers.filterNot { it.id == workerId },
            connections = connections.filterNot { it.fromWorkerId == workerId || it.toWorkerId == workerId },
            inputBindings = inputBindings
                .filterNot { it.workerId == workerId }
                .mapNotNull { binding ->
                    val parts = BindingParts.of(binding.binding)
                    val kept = parts.copy(workerOutputs = parts.workerOutputs.filterNot { it.workerId == workerId })
                    if (kept == parts) binding else kept.toBinding()?.let { binding.copy(binding = it) }
                },
            canvasItems = canvasItems.filterNot { it.workerId == workerId },
            controlConnections = controlConnections.filterNot { it.to == WorkflowNodeRef.Worker(workerId) },
            exclusiveInputGroups = exclusiveInputGroups.filterNot { group ->
                group.targetWorkerId == workerId || group.sources.any { it.workerId == workerId }
            },
            runStart = if ((runStart as? RunStart.WorkerStart)?.workerId == workerId) RunStart.WorkflowStart else runStart,
            primaryOutput = primaryOutput?.takeIf { it.workerId != workerId },
        )
    }

    fun assignRunStart(start: RunStart): Workflow = copy(runStart = start)

    fun setPrimaryOutput(output: WorkflowPrimaryOutput?): Workflow = copy(primaryOutput = output)

    // ---- Flow controls ----

    /** Replaces the Route that has the same id. */
    fun updateRoute(route: WorkflowControl.Route): Workflow {
        require(controls.any { it.id == route.id && it is WorkflowControl.Route }) { "Route not found: ${route.id}" }
        return copy(controls = controls.map { if (it.id == route.id) route else it })
    }

    /**
     * Removes a Route together with its Join, every edge leaving or reaching either, their
     * exclusive groups and canvas items, and a run start on the Route.
     */
    fun removeRoutePair(routeId: String): Workflow {
        val route = controls.firstOrNull { it.id == routeId } as? WorkflowControl.Route
            ?: throw IllegalArgumentException("Route not found: $routeId")
        val ids = setOf(route.id, route.matchingJoinId)
        return copy(
            controls = controls.filterNot { it.id in ids },
            controlConnections = controlConnections.filterNot { connection ->
                val fromId = when (val from = connection.from) {
                    is ControlOutputRef.RoutePathOutput -> from.routeId
                    is ControlOutputRef.JoinOutput -> from.joinId
                }
                fromId in ids || (connection.to as? WorkflowNodeRef.Control)?.controlId in ids
            },
            exclusiveInputGroups = exclusiveInputGroups.filterNot { it.routeId in ids || it.joinId in ids },
            canvasItems = canvasItems.filterNot { it.controlId in ids },
            runStart = if ((runStart as? RunStart.ControlStart)?.controlId in ids) RunStart.WorkflowStart else runStart,
        )
    }

    fun addControlConnection(from: ControlOutputRef, to: WorkflowNodeRef): Workflow =
        copy(controlConnections = controlConnections + WorkflowControlConnection(UUID.randomUUID().toString(), from, to))

    fun removeControlConnection(connectionId: String): Workflow {
        require(controlConnections.any { it.id == connectionId }) { "Control connection not found: $connectionId" }
        return copy(controlConnections = controlConnections.filterNot { it.id == connectionId })
    }

    // ---- Input bindings ----

    fun removeInputBinding(workerId: String, inputPortId: String): Workflow =
        copy(inputBindings = inputBindings.filterNot { it.workerId == workerId && it.inputPortId == inputPortId })

    fun bindUserFiles(workerId: String, inputPortId: String, files: List<String>): Workflow =
        replaceBinding(workerId, inputPortId, BindingParts(userFiles = files))

    fun bindUserFolders(workerId: String, inputPortId: String, folders: List<String>): Workflow =
        replaceBinding(workerId, inputPortId, BindingParts(userFolders = folders))

    fun bindPinnedArtifacts(workerId: String, inputPortId: String, pinnedArtifacts: List<PinnedArtifactRef>): Workflow =
        replaceBinding(workerId, inputPortId, BindingParts(pinnedArtifacts = pinnedArtifacts))

    /** Sets the direct sources of an input; worker outputs already bound to it stay. */
    fun bindMixedSources(
        workerId: String,
        inputPortId: String,
        files: List<String>,
        folders: List<String>,
        pinnedArtifacts: List<PinnedArtifactRef> = emptyList(),
    ): Workflow {
        val current = bindingParts(workerId, inputPortId)
        return replaceBinding(
            workerId,
            inputPortId,
            BindingParts(files, folders, current.workerOutputs, pinnedArtifacts),
        )
    }

    /** Adds files, folders and pins to what the input already reads, each source once. */
    fun appendDirectInputSources(
        workerId: String,
        inputPortId: String,
        files: List<String>,
        folders: List<String>,
        pinnedArtifacts: List<PinnedArtifactRef>,
    ): Workflow {
        val current = bindingParts(workerId, inputPortId)
        return replaceBinding(
            workerId,
            inputPortId,
            current.copy(
                userFiles = (current.userFiles + files).distinct(),
                userFolders = (current.userFolders + folders).distinct(),
                pinnedArtifacts = (current.pinnedArtifacts + pinnedArtifacts).distinct(),
            ),
        )
    }

    /** Removes one file, folder or pin from what the input reads; null leaves that kind alone. */
    fun removeDirectInputSource(
        workerId: String,
        inputPortId: String,
        file: String?,
        folder: String?,
        artifactRef: PinnedArtifactRef?,
    ): Workflow {
        val current = bindingParts(workerId, inputPortId)
        return replaceBinding(
            workerId,
            inputPortId,
            current.copy(
                userFiles = current.userFiles.filterNot { it == file },
                userFolders = current.userFolders.filterNot { it == folder },
                pinnedArtifacts = current.pinnedArtifacts.filterNot { it == artifactRef },
            ),
        )
    }

    private fun bindingParts(workerId: String, inputPortId: String): BindingParts =
        inputBindings
            .filter { it.workerId == workerId && it.inputPortId == inputPortId }
            .map { BindingParts.of(it.binding) }
            .fold(BindingParts()) { all, part -> all + part }

    /** The input's binding becomes [parts]; with no source left the binding is removed. */
    private fun replaceBinding(workerId: String, inputPortId: String, parts: BindingParts): Workflow {
        val others = inputBindings.filterNot { it.workerId == workerId && it.inputPortId == inputPortId }
        val binding = parts.toBinding() ?: return copy(inputBindings = others)
        return copy(inputBindings = others + WorkflowInputBinding(workerId, inputPortId, binding))
    }

    // ---- Canvas ----

    fun updateCanvasCameraCenter(center: CanvasPosition): Workflow = copy(canvasCameraCenter = center)

    fun updateCanvasZoom(zoom: Float): Workflow = copy(canvasZoom = zoom)

    /** Places a file or folder on the canvas; [payload] is its path. */
    fun addCanvasItem(kind: CanvasItemKind, payload: String, position: CanvasPosition? = null): Workflow =
        copy(
            canvasItems = canvasItems + CanvasItemMetadata(
                id = UUID.randomUUID().toString(),
                kind = kind,
                path = payload,
                title = File(payload).name,
                position = position ?: CanvasPosition(0f, 0f),
            ),
        )

    fun removeCanvasItem(itemId: String): Workflow = copy(canvasItems = canvasItems.filterNot { it.id == itemId })

    fun updateCanvasItemPosition(itemId: String, position: CanvasPosition): Workflow =
        copy(canvasItems = canvasItems.map { if (it.id == itemId) it.copy(position = position) else it })

    fun updateWorkerCanvasPosition(workerId: String, position: CanvasPosition): Workflow =
        upsertCanvasItem(
            match = { it.kind == CanvasItemKind.WORKER && it.workerId == workerId && it.runId == null },
            create = { CanvasItemMetadata(id = workerId, kind = CanvasItemKind.WORKER, workerId = workerId) },
            position = position,
        )

    fun updateControlCanvasPosition(controlId: String, canvasPosition: CanvasPosition): Workflow =
        upsertCanvasItem(
            match = { it.kind == CanvasItemKind.CONTROL && it.controlId == controlId && it.runId == null },
            create = { CanvasItemMetadata(id = controlId, kind = CanvasItemKind.CONTROL, controlId = controlId) },
            position = canvasPosition,
        )

    /** The canvas card of a pinned artifact, keyed by the pin's id. */
    fun upsertPinnedArtifactCanvasItem(artifact: PinnedArtifact, position: CanvasPosition? = null): Workflow =
        upsertCanvasItem(
            match = { it.id == artifact.id },
            create = {
                CanvasItemMetadata(
                    id = artifact.id,
                    kind = CanvasItemKind.PINNED_ARTIFACT,
                    workerId = artifact.workerId,
                    outputPortId = artifact.outputPortId,
                    runId = artifact.runId,
                    path = artifact.path,
                    title = artifact.label ?: File(artifact.path).name,
                )
            },
            position = position,
        )

    /** The canvas card of a file or folder bound to a worker input. */
    fun upsertBoundSourceCanvasItem(
        workerId: String,
        inputPortId: String,
        isFolder: Boolean,
        path: String,
        position: CanvasPosition,
    ): Workflow {
        val kind = if (isFolder) CanvasItemKind.STATIC_FOLDER else CanvasItemKind.STATIC_FILE
        return upsertCanvasItem(
            match = { it.kind == kind && it.workerId == workerId && it.inputPortId == inputPortId && it.path == path },
            create = {
                CanvasItemMetadata(
                    id = UUID.randomUUID().toString(),
                    kind = kind,
                    workerId = workerId,
                    inputPortId = inputPortId,
                    path = path,
                    title = File(path).name,
                )
            },
            position = position,
        )
    }

    /** The canvas card of one output of a run, keyed by run, worker and output port. */
    fun upsertOutputArtifactCanvasItem(
        runId: String,
        workerId: String,
        outputPortId: String,
        path: String,
        position: CanvasPosition,
    ): Workflow =
        upsertCanvasItem(
            match = {
                it.kind == CanvasItemKind.OUTPUT_ARTIFACT && it.runId == runId &&
                    it.workerId == workerId && it.outputPortId == outputPortId
            },
            create = {
                CanvasItemMetadata(
                    id = UUID.randomUUID().toString(),
                    kind = CanvasItemKind.OUTPUT_ARTIFACT,
                    workerId = workerId,
                    outputPortId = outputPortId,
                    runId = runId,
                    path = path,
                    title = File(path).name,
                )
            },
            position = position,
        )

    /** The place of a node of a shown run, stored for that run under its [layoutKey]. */
    fun upsertRunCanvasItemLayout(
        runId: String,
        layoutKey: String,
        kind: CanvasItemKind,
        workerId: String?,
        controlId: String?,
        inputPortId: String?,
        outputPortId: String?,
        path: String?,
        title: String?,
        position: CanvasPosition,
    ): Workflow =
        upsertCanvasItem(
            match = { it.runId == runId && it.layoutKey == layoutKey },
            create = {
                CanvasItemMetadata(
                    id = UUID.randomUUID().toString(),
                    kind = kind,
                    workerId = workerId,
                    inputPortId = inputPortId,
                    outputPortId = outputPortId,
                    runId = runId,
                    layoutKey = layoutKey,
                    path = path,
                    title = title,
                    controlId = controlId,
                )
            },
            position = position,
        )

    /** Moves the first matching item (null keeps its place), or adds a new one. */
    private fun upsertCanvasItem(
        match: (CanvasItemMetadata) -> Boolean,
        create: () -> CanvasItemMetadata,
        position: CanvasPosition?,
    ): Workflow {
        val index = canvasItems.indexOfFirst(match)
        if (index < 0) {
            val item = create()
            return copy(canvasItems = canvasItems + (position?.let { item.copy(position = it) } ?: item))
        }
        if (position == null) return this
        return copy(canvasItems = canvasItems.mapIndexed { i, item -> if (i == index) item.copy(position = position) else item })
    }

    /** The sources of one input binding, by kind. */
    private data class BindingParts(
        val userFiles: List<String> = emptyList(),
        val userFolders: List<String> = emptyList(),
        val workerOutputs: List<OutputPortRef> = emptyList(),
        val pinnedArtifacts: List<PinnedArtifactRef> = emptyList(),
    ) {
        operator fun plus(other: BindingParts) = BindingParts(
            (userFiles + other.userFiles).distinct(),
            (userFolders + other.userFolders).distinct(),
            (workerOutputs + other.workerOutputs).distinct(),
            (pinnedArtifacts + other.pinnedArtifacts).distinct(),
        )

        /** A single-kind binding when only one kind is present, Mixed otherwise, null when empty. */
        fun toBinding(): InputBinding? {
            val kinds = listOf(userFiles, userFolders, workerOutputs, pinnedArtifacts).count { it.isNotEmpty() }
            return when {
                kinds == 0 -> null
                kinds > 1 -> InputBinding.Mixed(userFiles, userFolders, workerOutputs, pinnedArtifacts)
                userFiles.isNotEmpty() -> InputBinding.UserFiles(userFiles)
                userFolders.isNotEmpty() -> InputBinding.UserFolders(userFolders)
                workerOutputs.isNotEmpty() -> InputBinding.WorkerOutputs(workerOutputs)
                else -> InputBinding.PinnedArtifacts(pinnedArtifacts)
            }
        }

        companion object {
            fun of(binding: InputBinding): BindingParts = when (binding) {
                is InputBinding.UserFiles -> BindingParts(userFiles = binding.paths)
                is InputBinding.UserFolders -> BindingParts(userFolders = binding.paths)
                is InputBinding.WorkerOutputs -> BindingParts(workerOutputs = binding.refs)
                is InputBinding.PinnedArtifacts -> BindingParts(pinnedArtifacts = binding.refs)
                is InputBinding.Mixed -> BindingParts(binding.userFiles, binding.userFolders, binding.workerOutputs, binding.pinnedArtifacts)
            }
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
