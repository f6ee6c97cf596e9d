package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.ControlRunStatus
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePathRunStatus
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerRunState
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.IssueSeverity
import com.quameren.desktop.domain.usecases.builder.WorkflowInputPortInspection
import com.quameren.desktop.domain.usecases.builder.WorkflowValidationIssue
import com.quameren.desktop.domain.usecases.builder.WorkflowValidationResult
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.domain.usecases.builder.controlflow.IssueSeverity as ControlIssueSeverity
import com.quameren.desktop.ui.screens.builder.components.EditorState
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import java.io.File

/*
 * Builds the canvas model of a workflow. When a run manifest is given, its workflow snapshot,
 * connections and recorded worker, control and artifact states are shown instead of the live ones.
 */
fun buildCanvasState(
    workflow: Workflow,
    registry: WorkerTypeRegistry,
    editorStates: Map<String, EditorState>,
    validation: WorkflowValidationResult,
    portInspections: List<WorkflowInputPortInspection>,
    running: Boolean,
    snapshot: WorkflowRunManifest?,
    restoredRun: WorkflowRunManifest?,
    artifacts: List<PinnedArtifact>,
    pluginCompatibility: Map<String, List<Int>>,
    itemCounts: Map<String, Int>,
    selectedRunDebugDirectory: File?,
): WorkflowCanvasModel {
    val canvasWorkflow = snapshot?.workflowSnapshot ?: workflow
    // An empty recorded connection list counts as absent, so connections fall back to the
    // effective connections of canvasWorkflow, which is the snapshot workflow when one exists.
    val connections = snapshot?.connections
        ?.takeIf { it.isNotEmpty() }
        ?: canvasWorkflow.effectiveConnections()
    val runId = snapshot?.runId
    // Layouts always come from the live workflow's canvas items, even when a snapshot supplies the
    // workflow, and are scoped by runId.
    val layouts = workflow.canvasItems.indexByLayoutKey(runId)
    val reachable = reachableWorkerIds(canvasWorkflow, connections)
    val workerPositions = layoutWorkers(canvasWorkflow, connections, layouts)
    val controlPositions = layoutControls(canvasWorkflow, layouts)

    val snapshotPorts = snapshot
        ?.portSchemaSnapshots
        ?.associateBy { it.workerId }
        .orEmpty()
    val runStates = snapshot
        ?.workerStates
        ?.associateBy { it.workerId }
        .orEmpty()
    // Recorded control states come from the snapshot, or from the restored run only while running.
    // Artifacts below use the restored run whether or not a run is active.
    val controlStatesSource = snapshot ?: restoredRun.takeIf { running }
    val controlStates = controlStatesSource
        ?.controlStates
        ?.associateBy { it.controlId }
        .orEmpty()
    val artifactSource = snapshot ?: restoredRun
    val artifactManifests = artifactSource
        ?.debugArtifactManifests
        ?.associateBy { it.workerId }
        .orEmpty()

    val incoming = connections.groupingBy { it.toWorkerId to it.toInputPortId }.eachCount()
    val outgoing = connections.groupingBy { it.fromWorkerId to it.fromOutputPortId }.eachCount()
    // One binding may add several sources, so counts are summed per worker and port rather than
    // counted. For example, bindings with 2 and 1 sources on the same port give 3.
    val bindingCounts = canvasWorkflow.inputBindings
        .groupingBy { it.workerId to it.inputPortId }
        .fold(0) { count, binding -> count + countBindingItems(binding.binding) }
    // Only issues naming both a worker and a port attach to a port. The same keys serve output
    // ports below.
    val inputIssues = validation.issues.mapNotNull { issue ->
        val workerId = issue.workerId ?: return@mapNotNull null
        val portId = issue.portId ?: return@mapNotNull null
        (workerId to portId) to issue
    }.groupBy({ it.first }) { it.second }
    // Any issue with a worker id lands here, including port-level ones.
    val workerIssues = validation.issues
        .mapNotNull { issue -> issue.workerId?.let { it to issue } }
        .groupBy({ it.first }) { it.second }
    val connectionIssues = validation.issues
        .mapNotNull { issue -> issue.connection?.let { it to issue } }
        .groupBy({ it.first }) { it.second }
    val portInspectionLookup = portInspections.associateBy { it.workerId to it.portId }
    val linkedWorkers = reachableWorkerIds(canvasWorkflow, connections)

    val workerNodes = canvasWorkflow.workers.map { worker ->
        val workerType = registry.find(worker.workerTypeId)
        val displayName = worker.displayName ?: worker.effectiveDisplayName
        val portSnapshot = snapshotPorts[worker.id]
        // Snapshot input ports are used even when the list is empty, while outputs below fall back
        // to the registry when the snapshot list is empty. Required is recomputed from the
        // worker's current parameters either way.
        val inputs = (portSnapshot?.inputPorts ?: workerType?.schema?.effectiveInputPorts().orEmpty())
            .map { port -> port.copy(required = port.isRequired(worker.config.parameters)) }
        val outputs = portSnapshot?.outputPorts?.takeIf { it.isNotEmpty() }
            ?: workerType?.schema?.effectiveOutputPorts().orEmpty()
        val debugManifest = artifactManifests[worker.id]
        // With a workflow start, every reachable worker is marked as a start. With a control
        // start, no worker is.
        val startsRun = when (val runStart = canvasWorkflow.runStart) {
            RunStart.WorkflowStart -> reachable == null || worker.id in reachable
            is RunStart.WorkerStart -> worker.id == runStart.workerId
            is RunStart.ControlStart -> false
        }
        // getValue throws when workerPositions lacks this worker's id.
        WorkerNode(
            id = worker.id,
            title = displayName,
            typeLabel = workerType?.displayName ?: worker.workerTypeId,
            position = workerPositions.getValue(worker.id),
            accentColor = workerType?.color ?: Color(0xFF475569),
            icon = workerType?.icon ?: Icons.Default.Extension,
            inputPorts = inputs.map { port ->
                val inspection = portInspectionLookup[worker.id to port.id]
                // The total always uses the raw connection and binding counts. The separate counts
                // prefer the port inspection when one exists.
                val totalSources = incoming[worker.id to port.id].orZero() +
                    bindingCounts[worker.id to port.id].orZero()
                val connectionCount = inspection?.connectionSourceCount ?: incoming[worker.id to port.id].orZero()
                val bindingCount = inspection?.bindingSourceCount ?: bindingCounts[worker.id to port.id].orZero()
                val sourceRefs = inspection?.sources
                    ?.map { source -> source.detail }
                    .orEmpty()
                inputPortView(
                    port = port,
                    totalSources = totalSources,
                    connectionCount = connectionCount,
                    bindingCount = bindingCount,
                    sources = sourceRefs,
                    issue = inputIssues[worker.id to port.id]?.summarizeIssues(),
                )
            },
            outputPorts = outputs.map { port ->
                val connected = outgoing[worker.id to port.id].orZero()
                outputPortView(
                    port = port,
                    connectedInputs = connected,
                    issue = inputIssues[worker.id to port.id]?.summarizeIssues(),
                )
            },
            status = resolveNodeStatus(
                worker.id,
                snapshot,
                running,
                runStates,
                editorStates,
                linkedWorkers,
                inputs,
                workerIssues[worker.id].orEmpty(),
                { portId: String -> countForPort(incoming, worker, bindingCounts, portId) },
                workerType?.compatibilityWarnings?.isNotEmpty() == true,
            ),
            versionLabel = worker.workerVersion?.let { "v$it" },
            versionNumber = worker.workerVersion,
            availableVersions = pluginCompatibility[worker.workerPluginId].orEmpty(),
            latestVersion = itemCounts[worker.workerPluginId],
            parameters = buildParamRows(worker, workerType?.schema?.paramFields.orEmpty()),
            activity = when {
                // Live editor activity wins while running, then the snapshot's recorded activity.
                // Otherwise an empty activity snapshot is used.
                running -> editorStates[worker.id]?.activity
                snapshot != null -> runStates[worker.id]?.activity
                else -> null
            } ?: WorkerActivitySnapshot(),
            debugArtifactCount = debugManifest?.artifacts?.size ?: 0,
            debugArtifactsPath = debugManifest?.artifacts?.firstOrNull()?.path?.let { path ->
                findDebugDirectory(path)
            },
            isRunStart = startsRun,
            runLayoutRef = runId?.let {
                // Run nodes exist only when a snapshot supplies a run id.
                CanvasNode(
                    runId = it,
                    layoutKey = workerKey(worker.id),
                    kind = CanvasItemKind.WORKER,
                    workerId = worker.id,
                    title = displayName,
                )
            },
            compatibilityWarnings = workerType?.compatibilityWarnings?.map { it.message }.orEmpty(),
            itemization = worker.config.itemization.takeIf { it.isPerItem }?.let { itemization ->
                val iterated = inputs.firstOrNull { it.id == itemization.iteratedInputPortId }?.label
                    ?.takeIf { it.isNotBlank() }
                    ?: itemization.iteratedInputPortId
                    ?: "no port"
                // The label falls back to the iterated port id when the port is missing or its
                // label is blank, and to "no port" when no id is set.
                ItemizedIteration(
                    iteratedPortLabel = iterated,
                    counts = when {
                        running -> editorStates[worker.id]?.items
                        snapshot != null -> runStates[worker.id]?.items
                        else -> null
                    },
                )
            },
        )
    }
    val artifactNodes = placeRunNodes(
        artifactItems(
            canvasWorkflow,
            workerPositions,
            selectedRunDebugDirectory,
            artifacts.map { it.toRef() }.toSet(),
        ) + pinnedArtifactItems(
            artifacts,
            canvasWorkflow.inputBindings,
            workerPositions,
            canvasWorkflow.canvasItems,
        ),
        runId,
        layouts,
    )

    val workflowRoutes = canvasWorkflow.controls.filterIsInstance<WorkflowControl.Route>()
    val workflowJoins = canvasWorkflow.controls.filterIsInstance<WorkflowControl.Join>().associateBy { it.id }
    // Control validation runs on the shown workflow, so a snapshot is checked as recorded.
    val controlValidation = ControlFlowValidator(registry).validate(canvasWorkflow)
    var routeNodes = workflowRoutes.map { route ->
        val state = controlStates[route.id]
        val selected = state?.selectedPathId
        val pathIds = route.paths.map { it.id }.toSet()
        val projectPath = route.decisionSource as? RouteDecisionSource.ProjectPath
        // Only ERROR issues count. An issue ties to the route through its control id, its route id
        // or any of its path ids.
        val invalid = controlValidation.issues.firstOrNull { issue ->
            issue.severity == ControlIssueSeverity.ERROR &&
                (issue.controlId == route.id || issue.derivedFromControlId == route.id || issue.pathId in pathIds)
        }
        RouteNode(
            id = route.id,
            title = route.name,
            isCondition = route.paths.count { it.predicate != null } == 1,
            sourceLabel = describeRouteSource(route.decisionSource, canvasWorkflow),
            position = controlPositions.getValue(route.id),
            paths = route.paths.map { path ->
                RoutePathNode(
                    id = path.id,
                    label = path.label,
                    terminal = path.terminal == RoutePathTerminal.END_SUCCESSFULLY,
                    runStatus = when {
                        // A recorded path status beats the bare SELECTED mark. Once any path is
                        // selected, every other path shows NOT_SELECTED.
                        path.id == selected && state != null -> state.selectedPathStatus ?: RoutePathRunStatus.SELECTED
                        path.id == selected -> RoutePathRunStatus.SELECTED
                        selected != null -> RoutePathRunStatus.NOT_SELECTED
                        else -> null
                    },
                    selected = path.id == selected,
                )
            },
            status = state?.status?.let { ControlReadiness.fromStatus(it) }
                ?: if (invalid == null) {
                    // An unset or placeholder project path still needs to be chosen.
                    if (projectPath?.projectRelativePath !in setOf("", "input/choose-route-source")) ControlReadiness.READY
                    else ControlReadiness.NEEDS_SETUP
                } else {
                    // A recorded control status takes precedence. Only without one does a
                    // validation error force NEEDS_SETUP.
                    ControlReadiness.NEEDS_SETUP
                },
            statusDetail = state?.safeDetail ?: invalid?.message,
            isRunStart = (canvasWorkflow.runStart as? RunStart.ControlStart)?.controlId == route.id,
            runLayoutRef = runId?.let {
                CanvasNode(
                    runId = it,
                    layoutKey = controlKey(route.id),
                    kind = CanvasItemKind.CONTROL,
                    controlId = route.id,
                    title = route.name,
                )
            },
        )
    }
    // associateBy keeps the last join for a duplicated id, so each id yields one node.
    var joinNodes = workflowJoins.values.map { join ->
        val state = controlStates[join.id]
        // A join whose route is absent still renders, labelled "Missing Route".
        val route = workflowRoutes.firstOrNull { it.id == join.routeId }
        val invalid = controlValidation.issues.firstOrNull { issue ->
            issue.severity == ControlIssueSeverity.ERROR &&
                (issue.controlId == join.id || issue.controlId == join.routeId || issue.derivedFromControlId == join.routeId)
        }
        JoinNode(
            id = join.id,
            routeId = join.routeId,
            title = join.name,
            routeLabel = route?.name ?: "Missing Route",
            position = controlPositions.getValue(join.id),
            status = state?.status?.let { ControlReadiness.fromStatus(it) } ?: if (invalid == null) ControlReadiness.READY else ControlReadiness.NEEDS_SETUP,
            selectedPathLabel = route?.paths?.firstOrNull { it.id == controlStates[join.routeId]?.selectedPathId }?.label,
            statusDetail = state?.safeDetail ?: invalid?.message,
            runLayoutRef = runId?.let {
                CanvasNode(
                    runId = it,
                    layoutKey = controlKey(join.id),
                    kind = CanvasItemKind.CONTROL,
                    controlId = join.id,
                    title = join.name,
                )
            },
        )
    }
    // Null when a route has no recorded state or no selected path.
    val activeSelectedPathByRoute = workflowRoutes.associate { route ->
        route.id to controlStates[route.id]?.selectedPathId
    }
    val controlEdges = canvasWorkflow.controlConnections.map { connection ->
        val routeOutput = connection.from as? ControlOutputRef.RoutePathOutput
        val joinOutput = connection.from as? ControlOutputRef.JoinOutput
        // requireNotNull throws if a control connection starts from neither a route path nor a
        // join output. A join's id is stored in fromRouteId, with fromPathId left null.
        val routeId = routeOutput?.routeId ?: requireNotNull(joinOutput).joinId
        val pathId = routeOutput?.pathId
        val to = connection.to
        val active = when {
            // A join edge is active while the join is waiting or has succeeded.
            routeOutput != null -> activeSelectedPathByRoute[routeOutput.routeId] == routeOutput.pathId
            joinOutput != null -> controlStates[joinOutput.joinId]?.status in setOf(
                ControlRunStatus.WAITING,
                ControlRunStatus.SUCCEEDED,
            )
            else -> false
        }
        // Inactive applies only to route edges whose route selected a different path. With no
        // selection, an edge is neither active nor inactive.
        ControlEdge(
            id = connection.id,
            fromControlId = routeId,
            pathId = pathId,
            toWorkerId = (to as? WorkflowNodeRef.Worker)?.workerId,
            toControlId = (to as? WorkflowNodeRef.Control)?.controlId,
            selected = active,
            notSelected = routeOutput != null &&
                activeSelectedPathByRoute[routeOutput.routeId] != null &&
                activeSelectedPathByRoute[routeOutput.routeId] != routeOutput.pathId,
        )
    }
    // Only routes deciding on a worker output get a link to that worker.
    val workerRouteEdges = workflowRoutes.mapNotNull { route ->
        (route.decisionSource as? RouteDecisionSource.WorkerOutput)?.let { source ->
            WorkerRouteLink(route.id, source.ref.workerId, source.ref.outputPortId)
        }
    }
    val startSummary = startLabel(canvasWorkflow, findRootWorkerIds(canvasWorkflow, connections))

    // Restored pinned artifacts exist only for a restored run and are placed with the live
    // workflow's canvas items.
    val manifestArtifactNodes = restoredRun?.let {
        buildOutputArtifactItems(it, canvasWorkflow, workerPositions, workflow.canvasItems)
    }.orEmpty()
    // Edge ids follow list position, so reordering connections changes them. Issues are matched by
    // connection equality.
    val connectionEdges = connections.mapIndexed { index, connection ->
        val id = "connection_$index"
        resolveConnection(connection, id, canvasWorkflow, registry, connectionIssues[connection]?.summarizeIssues())
    }
    // The run-detail id and compact layout are tied to the snapshot, not to the restored run.
    return WorkflowCanvasModel(
        workflowName = canvasWorkflow.name,
        runStartLabel = startSummary,
        staticArtifactNodes = artifactNodes,
        outputArtifactNodes = manifestArtifactNodes,
        workerNodes = workerNodes,
        routeNodes = routeNodes,
        joinNodes = joinNodes,
        routeSourceEdges = workerRouteEdges,
        controlConnectionItems = controlEdges,
        connectionItems = connectionEdges,
        selectedRunLabel = snapshot?.runId,
        isHistoricalRun = snapshot != null,
    )
}

/**
 * Starts at the parent, so a folder named debug passed in itself is not matched. Returns the
 * nearest ancestor named exactly debug, or null at the root.
 */
private fun findDebugDirectory(outputFolder: String): String? {
    var f: File? = File(outputFolder).parentFile
    while (f != null) {
        if (f.name == "debug") return f.absolutePath
        f = f.parentFile
    }
    return null
}

/** Resolves the status shown on a node card. Run state wins over editor state. */
private fun resolveNodeStatus(
    workerId: String,
    manifest: WorkflowRunManifest?,
    isRunning: Boolean,
    runStates: Map<String, WorkerRunState>,
    editorStates: Map<String, EditorState>,
    disabled: Set<String>?,
    inputPorts: List<WorkerInputPort>,
    issues: List<WorkflowValidationIssue>,
    consumersOf: (String) -> Int,
    hasQuestionsRunning: Boolean,
): NodeStatus = when {
    // Once a manifest exists, only run state counts, and a worker with no run state shows PENDING.
    manifest != null -> runStates[workerId]?.status?.let { NodeStatus.fromRunStatus(it) } ?: NodeStatus.PENDING
    isRunning -> editorStates[workerId]?.status?.let { NodeStatus.fromWorkerStatus(it) } ?: NodeStatus.PENDING
    disabled != null && workerId !in disabled -> NodeStatus.WILL_SKIP
    else -> deriveNodeStatus(inputPorts, issues, consumersOf, hasQuestionsRunning)
}

/** Errors sort ahead of warnings, ties are broken by the issue code's name. */
private fun List<WorkflowValidationIssue>.summarizeIssues(): IssueSummary? {
    // False sorts before true, so errors come first. All other severities tie and are ordered by
    // code name. An empty list gives null.
    val worst = sortedWith(compareBy({ it.severity != IssueSeverity.ERROR }, { it.code.name })).firstOrNull() ?: return null
    // Any non-error severity is summarized as a warning.
    val level = if (worst.severity == IssueSeverity.ERROR) IssueLevel.ERROR else IssueLevel.WARNING
    return IssueSummary(level, worst.message)
}

/** The single worst status a node earns: blocker, then warning, then whether any required input is connected, then configuration. */
private fun deriveNodeStatus(inputPorts: List<WorkerInputPort>, issues: List<WorkflowValidationIssue>, consumersOf: (String) -> Int, hasQuestionsRunning: Boolean): NodeStatus = when {
    issues.any { it.severity == IssueSeverity.ERROR } -> NodeStatus.BLOCKED
    // Running questions force WARNING even when there are no warning issues.
    issues.any { it.severity == IssueSeverity.WARNING } || hasQuestionsRunning -> NodeStatus.WARNING
    inputPorts.none { it.required } -> NodeStatus.CONFIGURED
    // One connected required port is enough. With two required ports and only one consumed, the
    // node is CONFIGURED.
    inputPorts.count { it.required && consumersOf(it.id) > 0 } == 0 -> NodeStatus.NOT_CONNECTED
    else -> NodeStatus.CONFIGURED
}

/**
 * The parameter rows shown for a worker: the per-worker output folder first,
 * then the visible schema fields by order, then stored values the schema does
 * not describe, sorted by key and shown under their raw key.
 */
private fun buildParamRows(instance: WorkerInstance, fields: List<ParamField>): List<ParamRow> {
    val parameters = instance.config.parameters
    val outputFolder = ParamRow(
        id = "outputFolderName",
        label = "Output folder",
        value = instance.config.outputFolderName,
        description = "Folder name or pattern used for this worker's run outputs.",
    )
    val fromSchema = fields.filter { isFieldVisible(it, parameters) }
        .sortedBy { it.order }
        .map { field -> ParamRow(field.propertyName, field.displayName.ifBlank { field.propertyName }, describeValue(field, parameters[field.propertyName]), field.description, field.advanced) }
    // Built from all fields, not just visible ones, so values of hidden fields never reappear as
    // orphan rows.
    val schemaKeys = fields.map { it.propertyName }.toSet()
    val orphans = parameters.filterKeys { it !in schemaKeys }.toSortedMap().map { (key, value) -> ParamRow(key, key, formatValue(value)) }
    return listOf(outputFolder) + fromSchema + orphans
}

/** Applies the field's show-if and hide-if conditions to the stored values. */
private fun isFieldVisible(field: ParamField, values: Map<String, Any?>): Boolean {
    // A missing value compares as the empty string, so a condition on "" matches an absent
    // property.
    field.showIf?.let { if (values[it.property]?.toString().orEmpty() != it.equals) return false }
    field.hideIf?.let { if (values[it.property]?.toString().orEmpty() == it.equals) return false }
    return true
}

/**
 * The text a row shows for a field: passwords are masked, a stored value is
 * formatted, and otherwise the field's default is described.
 */
private fun describeValue(field: ParamField, value: Any?): String {
    if (field is ParamField.String && field.password) {
        // "(not set)" only when both the stored value and the default are blank. Otherwise the
        // value stays masked.
        return if (value?.toString().isNullOrBlank() && field.defaultValue.isBlank()) "(not set)" else "(hidden)"
    }
    // A stored blank string is formatted as "(empty)" rather than falling back to the default.
    if (value != null) return formatValue(value)
    return when (field) {
        is ParamField.String -> field.defaultValue.ifBlank { "(empty)" }
        is ParamField.Int -> field.defaultValue.toString()
        is ParamField.Float -> field.defaultValue.toString()
        is ParamField.Boolean -> if (field.defaultValue) field.trueLabel.ifBlank { "true" } else field.falseLabel.ifBlank { "false" }
        is ParamField.Enum -> field.defaultValue.ifBlank { field.options.firstOrNull().orEmpty() }.ifBlank { "(not set)" }
        is ParamField.List -> "(empty list)"
        is ParamField.InputReference -> "(not set)"
    }
}

/**
 * Only a blank result becomes "(empty)". An empty list renders "[]".
 */
private fun formatValue(value: Any): String = when (value) {
    is Iterable<*> -> value.joinToString(prefix = "[", postfix = "]") { it.asText() }
    is Array<*> -> value.joinToString(prefix = "[", postfix = "]") { it.asText() }
    is Map<*, *> -> value.entries.joinToString(prefix = "{", postfix = "}") { "${it.key.asText()}: ${it.value.asText()}" }
    else -> value.toString()
}.ifBlank { "(empty)" }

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
        val fallback = placementAt(column = level, row = slot)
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

// Grid position of an item by column and row.
private fun placementAt(column: Int, row: Int): ItemPlacement =
    ItemPlacement(
        420f + column * 460f,
        120f + row * 280f,
    )

// Position in the left-hand column of unbound items.
private fun sidePlacement(row: Int): ItemPlacement =
    ItemPlacement(
        40f,
        40f + row * 155f,
    )

// Places an item left of its anchor, staggered over three rows; without an anchor it goes to the side column.
private fun placementFor(index: Int, anchor: ItemPlacement?): ItemPlacement =
    if (anchor != null) {
        // The x offset is clamped to 40 so the item never lands left of the side column. Index 4
        // gives row 4 % 3 = 1, so y = anchor.y + 118.
        ItemPlacement(
            (anchor.x - 340f).coerceAtLeast(40f),
            anchor.y + (index % 3) * 118f,
        )
    } else {
        // The side column grows downward by index, so index 2 gives y = 40 + 2 * 155 = 350.
        sidePlacement(index)
    }

private fun placementOf(position: CanvasPosition): ItemPlacement =
    ItemPlacement(
        position.x,
        position.y,
    )

private fun startLabel(workflow: Workflow, rootIds: Set<String>): String =
    when (val runStart = workflow.runStart) {
        RunStart.WorkflowStart -> {
            // If no worker matches the root ids, the joined string is blank and becomes "no root
            // workers".
            val roots = workflow.workers.filter { it.id in rootIds }
                .joinToString(", ") { it.displayName ?: it.effectiveDisplayName ?: "no root workers" }
                .ifBlank { "no root workers" }
            "Workflow start: $roots"
        }

        is RunStart.WorkerStart -> {
            val worker = workflow.workers.firstOrNull { it.id == runStart.workerId }
            val workerName = worker?.let { it.displayName ?: it.effectiveDisplayName } ?: "missing worker"
            "Assigned run from here: $workerName"
        }

        is RunStart.ControlStart -> {
            val controlName = workflow.controls.firstOrNull { it.id == runStart.controlId }?.name ?: "missing Route"
            "Assigned run from Route: $controlName"
        }
    }

private fun artifactItems(
    workflow: Workflow,
    placements: Map<String, ItemPlacement>,
    rootDir: File?,
    pinnedRefs: Set<PinnedArtifactRef>,
): List<ArtifactItem> {
    // Only workspace-level static items tied to a worker are kept here. Items sharing the same
    // BindingKey collapse to the last one.
    val staticBindings = workflow.canvasItems
        .filter { it.runId == null && it.workerId != null && it.path != null }
        .filter { it.kind == CanvasItemKind.STATIC_FILE || it.kind == CanvasItemKind.STATIC_FOLDER }
        .associateBy { BindingKey(it.workerId!!, it.inputPortId, it.path!!, it.kind) }
    val artifactsFromInputs = workflow.inputBindings.flatMapIndexed { index, binding ->
        bindingItems(binding, index, placements, rootDir, pinnedRefs, staticBindings)
    }
    // Items that have a workerId are already covered through the input bindings. Only unbound,
    // non-run items are added here, and kinds other than static file or folder are dropped.
    return artifactsFromInputs + workflow.canvasItems
        .filter { it.runId == null && it.workerId == null }
        .mapNotNull { item ->
            when (item.kind) {
                CanvasItemKind.STATIC_FILE -> item.path?.let { path ->
                    createItem(
                        key = "canvas_item_${item.id}",
                        path = path,
                        placement = placementOf(item.position),
                        source = ItemSource.STATIC_FILE,
                        kind = ArtifactKind.FILE,
                        canvasItemId = item.id,
                        baseDir = rootDir,
                    )
                }

                CanvasItemKind.STATIC_FOLDER -> item.path?.let { path ->
                    createItem(
                        key = "canvas_item_${item.id}",
                        path = path,
                        placement = placementOf(item.position),
                        source = ItemSource.STATIC_FOLDER,
                        kind = ArtifactKind.FOLDER,
                        canvasItemId = item.id,
                        baseDir = rootDir,
                    )
                }

                else -> null
            }
        }
}

private fun pinnedArtifactItems(
    artifacts: List<PinnedArtifact>,
    bindings: List<WorkflowInputBinding>,
    placements: Map<String, ItemPlacement>,
    metadata: List<CanvasItemMetadata>,
): List<ArtifactItem> {
    // If a ref is selected by several bindings, toMap keeps the last binding, so only that binding
    // anchors and wires the artifact.
    val refToBinding = bindings.flatMap { binding ->
        selectPinnedRefs(binding.binding).map { ref -> ref to binding }
    }.toMap()

    val metadataById = metadata
        .filter { it.kind == CanvasItemKind.PINNED_ARTIFACT && it.runId == null }
        .associateBy { it.id }

    return artifacts.mapIndexed { index, artifact ->
        val binding = refToBinding[artifact.toRef()]
        // A saved position for this pin wins over the computed one. Without one, the pin goes next
        // to its bound worker or into the side column.
        val itemMetadata = metadataById[artifact.id]
        // The missing flag reflects whether the path exists on disk each time the items are built.
        ArtifactItem(
            id = "pin_${artifact.id}",
            title = artifact.label?.takeIf { it.isNotBlank() } ?: File(artifact.path).name.ifBlank { "Pinned artifact" },
            artifactKind = artifact.kind,
            kind = ItemSource.PINNED_ARTIFACT,
            position = itemMetadata?.position?.let(::placementOf)
                ?: placementFor(index, binding?.let { placements[it.workerId] }),
            canvasItemId = artifact.id,
            pathLabel = artifact.runRelativePath ?: artifact.path,
            openPath = artifact.path,
            format = artifact.format,
            portLabel = binding?.let { "${it.workerId}.${it.inputPortId}" },
            provenanceLabel = "${artifact.runId}/${artifact.workerId}.${artifact.outputPortId}",
            pinnedArtifactId = artifact.id,
            pinnedArtifactRef = artifact.toRef(),
            boundToWorkerId = binding?.workerId,
            boundToInputPortId = binding?.inputPortId,
            isBroken = !File(artifact.path).exists(),
        )
    }
}

// Builds one output-artifact item per worker output port of the run, with its placement, labels and flags.
private fun buildOutputArtifactItems(
    manifest: WorkflowRunManifest,
    workflow: Workflow,
    workerPlacements: Map<String, ItemPlacement>,
    metadataItems: List<CanvasItemMetadata>,
): List<ArtifactItem> {
    val workerNames = workflow.workers.associate { it.id to (it.displayName ?: it.effectiveDisplayName) }
    val artifactMetadataByPort = metadataItems
        .filter {
            it.kind == CanvasItemKind.OUTPUT_ARTIFACT &&
                it.runId == manifest.runId &&
                it.workerId != null &&
                it.outputPortId != null
        }
        .associateBy { it.workerId!! to it.outputPortId!! }
    val portKinds = manifest.portSchemaSnapshots
        .flatMap { snapshot -> snapshot.outputPorts.map { port -> (snapshot.workerId to port.id) to port.kind } }
        .toMap()
    val metadataByLayoutKey = metadataItems.indexByLayoutKey(manifest.runId)
    val primaryOutput = workflow.effectivePrimaryOutput()
    // Without an explicit port, the primary output falls back to the worker's first port that has artifacts.
    val primaryPortId = primaryOutput?.let { output ->
        output.outputPortId ?: manifest.outputManifests
            .firstOrNull { it.workerId == output.workerId }
            ?.outputsByPort
            ?.values
            ?.let { ports -> ports.firstOrNull { it.artifacts.isNotEmpty() } ?: ports.firstOrNull() }
            ?.outputPortId
    }

    return manifest.outputManifests.flatMap { workerManifest ->
        workerManifest.outputsByPort.values.mapIndexed { index, portManifest ->
            val artifacts = portManifest.artifacts
            val firstArtifact = artifacts.firstOrNull()
            // Kind comes from the first artifact, then the port schema snapshot, then FILE.
            val kind = firstArtifact?.kind
                ?: portKinds[workerManifest.workerId to portManifest.outputPortId]
                ?: ArtifactKind.FILE
            // One artifact links to its own path, several to the first artifact's parent folder,
            // and none to nothing.
            val directoryPath = when {
                artifacts.size == 1 -> firstArtifact?.path
                firstArtifact != null -> File(firstArtifact.path).parentFile?.absolutePath
                else -> null
            }
            val workerName = workerNames[workerManifest.workerId] ?: workerManifest.workerId
            val layoutKey = outputKey(workerManifest.workerId, portManifest.outputPortId)
            // Metadata found by layout key wins over metadata matched only by the worker and port
            // pair.
            val savedMetadata = metadataByLayoutKey[layoutKey]
                ?: artifactMetadataByPort[workerManifest.workerId to portManifest.outputPortId]
            val extras = ItemExtras(manifest.runId, workerManifest.workerId, portManifest.outputPortId)
            val node = CanvasNode(
                manifest.runId,
                layoutKey,
                CanvasItemKind.OUTPUT_ARTIFACT,
                workerManifest.workerId,
                outputPortId = portManifest.outputPortId,
                title = portManifest.outputPortLabel,
            )
            // One id per run, worker and port combination.
            val id = "run_${manifest.runId}_${workerManifest.workerId}_${portManifest.outputPortId}"
            // Saved position first, then next to the producing worker, then a fallback column.
            val placement = savedMetadata?.position?.let { it.toPlacement() }
                ?: workerPlacements[workerManifest.workerId]?.let { anchor ->
                    ItemPlacement(anchor.x + 430f, anchor.y + index * 118f)
                }
                ?: ItemPlacement(940f, 120f + index * 155f)
            val metadataId = savedMetadata?.id
            val path = firstArtifact?.runRelativePath ?: "No artifacts captured"
            val format = firstArtifact?.format
            val itemCount = artifacts.mapNotNull { it.itemId }.distinct().size
            // Counts distinct itemIds. For example, 3 artifacts from 2 items gives "3 files · from
            // 2 items", and with no itemIds it gives "3 items".
            val subtitle = itemCount.takeIf { it > 0 }?.let { count ->
                "${artifacts.size} file${if (artifacts.size == 1) "" else "s"} \u00b7 from $count item${if (count == 1) "" else "s"}"
            } ?: "${artifacts.size} item${if (artifacts.size == 1) "" else "s"}"
            val description = "$workerName.${portManifest.outputPortLabel}"
            // Only ports with artifacts get a group.
            val group = if (artifacts.isNotEmpty()) {
                ItemGroup(manifest.runId, workerManifest.workerId, portManifest.outputPortId)
            } else {
                null
            }
            // Checks the disk each time items are built; a port with no artifacts is never
            // flagged.
            val hasMissingFiles = artifacts.any { !File(it.path).exists() }
            val isPrimaryOutput = primaryOutput?.workerId == workerManifest.workerId &&
                primaryPortId == portManifest.outputPortId
            // True only when the effective primary output is the workflow's own primaryOutput, so
            // a fallback-derived primary sets isPrimaryOutput but never this flag.
            val isExplicitPrimaryOutput = primaryOutput != null &&
                primaryOutput == workflow.primaryOutput &&
                primaryOutput.workerId == workerManifest.workerId &&
                primaryPortId == portManifest.outputPortId
            ArtifactItem(
                id,
                portManifest.outputPortLabel,
                ItemSource.OUTPUT_ARTIFACT,
                kind,
                placement,
                metadataId,
                path,
                directoryPath,
                format,
                subtitle,
                description,
                manifest.runId,
                pinRequest = group,
                outputLayoutRef = extras,
                runLayoutRef = node,
                isBroken = hasMissingFiles,
                isPrimaryResult = isPrimaryOutput,
                isExplicitPrimaryResult = isExplicitPrimaryOutput,
            )
        }
    }
}

/**
 * A null runId yields no layouts at all. Items without a layoutKey are skipped, and when two items
 * share a key, associateBy keeps the last one.
 */
private fun List<CanvasItemMetadata>.indexByLayoutKey(runId: String?): Map<String, CanvasItemMetadata> {
    if (runId == null) return emptyMap()
    return filter { item -> item.runId == runId && item.layoutKey != null }
        .associateBy { item -> item.layoutKey!! }
}

private fun workerKey(workerId: String): String = "worker_$workerId"

private fun controlKey(controlId: String): String = "control_$controlId"

/**
 * Builds keys such as "output_w1_p2" for worker "w1" and port "p2".
 */
private fun outputKey(workerId: String, portId: String): String = "output_${workerId}_$portId"

/** Разрешает layout для item по canvasItemId (статические) или id (остальные). */
private fun placeRunNodes(
    items: List<ArtifactItem>,
    runId: String?,
    layouts: Map<String, CanvasItemMetadata>
): List<ArtifactItem> {
    // Without a run the items come back unchanged and get no CanvasNode.
    if (runId == null) return items
    return items.map { item ->
        val key = item.itemKey()
        val layout = layouts[key]
        val metaPlacement = layout?.position?.toPlacement()
        // A saved position overrides the computed placement. The node's location uses the file
        // path when present and falls back to the display location.
        val placement = metaPlacement ?: item.position
        item.copy(
            position = placement,
            runLayoutRef = CanvasNode(
                runId = runId,
                layoutKey = key,
                kind = item.kind.toCanvasItemKind(),
                workerId = item.boundToWorkerId,
                inputPortId = item.boundToInputPortId,
                path = item.openPath ?: item.pathLabel,
                title = item.title
            )
        )
    }
}

/**
 * A saved canvasItemId takes precedence over the artifact id. The "canvas_item_" and "artifact_"
 * prefixes keep these keys apart from the worker_, control_ and output_ keys.
 */
private fun ArtifactItem.itemKey(): String = canvasItemId?.let { "canvas_item_$it" } ?: "artifact_$id"

/**
 * This when has no else branch, so adding an ItemSource value fails to compile until it is mapped
 * here.
 */
private fun ItemSource.toCanvasItemKind(): CanvasItemKind = when (this) {
    ItemSource.STATIC_FILE -> CanvasItemKind.STATIC_FILE
    ItemSource.STATIC_FOLDER -> CanvasItemKind.STATIC_FOLDER
    ItemSource.PINNED_ARTIFACT -> CanvasItemKind.PINNED_ARTIFACT
    ItemSource.OUTPUT_ARTIFACT -> CanvasItemKind.OUTPUT_ARTIFACT
}

private fun bindingItems(
    binding: WorkflowInputBinding,
    index: Int,
    placements: Map<String, ItemPlacement>,
    baseDir: File?,
    pinned: Set<PinnedArtifactRef>,
    metadata: Map<BindingKey, CanvasItemMetadata>
): List<ArtifactItem> {
    // WorkerOutputs bindings produce no items here. Each other branch builds its ids from the
    // binding index, which keeps ids from different bindings apart.
    return when (val input = binding.binding) {
        is InputBinding.UserFiles -> input.paths.mapIndexed { i, path ->
            val itemMetadata = metadata.findBindingMetadata(binding, path, isFolder = false)
            val metaPlacement = itemMetadata?.position?.toPlacement()
            // A saved metadata position wins; otherwise the slot is the binding index plus the
            // path's position in the list.
            val placement = metaPlacement ?: placementFor(index + i, placements[binding.workerId])
            createItem(
                key = "binding_${index}_file_$i",
                path = path,
                placement = placement,
                source = ItemSource.STATIC_FILE,
                kind = ArtifactKind.FILE,
                canvasItemId = itemMetadata?.id,
                description = "${binding.workerId}.${binding.inputPortId}",
                workerId = binding.workerId,
                inputPortId = binding.inputPortId,
                baseDir = baseDir
            )
        }
        is InputBinding.UserFolders -> input.paths.mapIndexed { i, path ->
            val itemMetadata = metadata.findBindingMetadata(binding, path, isFolder = true)
            val metaPlacement = itemMetadata?.position?.toPlacement()
            val placement = metaPlacement ?: placementFor(index + i, placements[binding.workerId])
            createItem(
                key = "binding_${index}_folder_$i",
                path = path,
                placement = placement,
                source = ItemSource.STATIC_FOLDER,
                kind = ArtifactKind.FOLDER,
                canvasItemId = itemMetadata?.id,
                description = "${binding.workerId}.${binding.inputPortId}",
                workerId = binding.workerId,
                inputPortId = binding.inputPortId,
                baseDir = baseDir
            )
        }
        is InputBinding.PinnedArtifacts -> input.refs
            .filterNot { pinned.contains(it) }
            .mapIndexed { i, ref ->
                ArtifactItem(
                    id = "binding_${index}_pin_$i",
                    title = "Pinned ${ref.outputPortId}",
                    kind = ItemSource.PINNED_ARTIFACT,
                    artifactKind = ArtifactKind.FILE,
                    position = placementFor(index + i, placements[binding.workerId]),
                    pathLabel = "run ${ref.runId}",
                    portLabel = "${binding.workerId}.${binding.inputPortId}",
                    provenanceLabel = "${ref.workerId}.${ref.outputPortId}",
                    pinnedArtifactRef = ref,
                    boundToWorkerId = binding.workerId,
                    boundToInputPortId = binding.inputPortId
                )
            }
        is InputBinding.WorkerOutputs -> emptyList()
        is InputBinding.Mixed -> {
            val files = input.userFiles.mapIndexed { i, path ->
                val itemMetadata = metadata.findBindingMetadata(binding, path, isFolder = false)
                val metaPlacement = itemMetadata?.position?.toPlacement()
                val placement = metaPlacement ?: placementFor(index + i, placements[binding.workerId])
                createItem(
                    key = "binding_${index}_mixed_file_$i",
                    path = path,
                    placement = placement,
                    source = ItemSource.STATIC_FILE,
                    kind = ArtifactKind.FILE,
                    canvasItemId = itemMetadata?.id,
                    description = "${binding.workerId}.${binding.inputPortId}",
                    workerId = binding.workerId,
                    inputPortId = binding.inputPortId,
                    baseDir = baseDir
                )
            }
            val folders = input.userFolders.mapIndexed { i, path ->
                val itemMetadata = metadata.findBindingMetadata(binding, path, isFolder = true)
                val metaPlacement = itemMetadata?.position?.toPlacement()
                // Folder slots continue after the file slots, so files and folders of one binding
                // never share a slot. For example, index 2 with three files puts the first folder
                // at slot 5.
                val placement = metaPlacement ?: placementFor(index + files.size + i, placements[binding.workerId])
                createItem(
                    key = "binding_${index}_mixed_folder_$i",
                    path = path,
                    placement = placement,
                    source = ItemSource.STATIC_FOLDER,
                    kind = ArtifactKind.FOLDER,
                    canvasItemId = itemMetadata?.id,
                    description = "${binding.workerId}.${binding.inputPortId}",
                    workerId = binding.workerId,
                    inputPortId = binding.inputPortId,
                    baseDir = baseDir
                )
            }
            // Refs already in the pinned set are dropped before numbering, so the "_pin_$i" ids
            // and slots count only the refs that remain. Pinned items never read saved metadata;
            // their placement is always computed.
            val pins = input.pinnedArtifacts
                .filterNot { pinned.contains(it) }
                .mapIndexed { i, ref ->
                    ArtifactItem(
                        id = "binding_${index}_mixed_pin_$i",
                        title = "Pinned ${ref.outputPortId}",
                        kind = ItemSource.PINNED_ARTIFACT,
                        artifactKind = ArtifactKind.FILE,
                        position = placementFor(index + files.size + folders.size + i, placements[binding.workerId]),
                        pathLabel = "run ${ref.runId}",
                        portLabel = "${binding.workerId}.${binding.inputPortId}",
                        provenanceLabel = "${ref.workerId}.${ref.outputPortId}",
                        pinnedArtifactRef = ref,
                        boundToWorkerId = binding.workerId,
                        boundToInputPortId = binding.inputPortId
                    )
                }
            files + folders + pins
        }
    }
}

private fun createItem(
    key: String,
    path: String,
    placement: ItemPlacement,
    source: ItemSource,
    kind: ArtifactKind,
    canvasItemId: String? = null,
    description: String? = null,
    workerId: String? = null,
    inputPortId: String? = null,
    baseDir: File? = null
): ArtifactItem {
    val file = File(path)
    // File.name is blank for paths such as "" or "/", so the whole path is shown instead.
    val title = file.name.ifBlank { path }
    // The item is flagged rather than dropped, so a missing file still appears on the canvas.
    val missing = !artifactExists(path, baseDir)
    return ArtifactItem(
        id = key,
        title = title,
        kind = source,
        artifactKind = kind,
        position = placement,
        canvasItemId = canvasItemId,
        pathLabel = path,
        openPath = path,
        portLabel = description,
        boundToWorkerId = workerId,
        boundToInputPortId = inputPortId,
        isBroken = missing
    )
}

/**
 * Absolute paths are checked as they are. Relative paths resolve against baseDir when one is
 * given, and otherwise against the process working directory.
 */
private fun artifactExists(path: String, baseDir: File?): Boolean {
    val file = File(path)
    return if (file.isAbsolute) {
        file.exists()
    } else {
        baseDir?.let { File(it, path).exists() } ?: file.exists()
    }
}

/**
 * A missing description becomes an empty subtitle rather than null.
 */
private fun inputPortView(
    port: WorkerInputPort,
    totalSources: Int,
    connectionCount: Int,
    bindingCount: Int,
    sources: List<String>,
    issue: EdgeContext?
): PinLayout = PinLayout(
    id = port.id,
    label = port.label,
    description = port.description ?: "",
    kind = port.kind,
    cardinality = port.cardinality,
    formats = port.acceptedFormats,
    required = port.required,
    connectionCount = totalSources,
    connectionSourceCount = connectionCount,
    bindingSourceCount = bindingCount,
    sourceDetails = sources,
    issue = issue
)

/**
 * Outputs are always marked required, and outputCount fills requiredCount, so every output pin is
 * laid out in the required group.
 */
private fun outputPortView(
    port: WorkerOutputPort,
    connectedInputs: Int,
    issue: EdgeContext?
): PinLayout = PinLayout(
    id = port.id,
    label = port.label,
    description = port.description ?: "",
    kind = port.kind,
    cardinality = port.cardinality,
    formats = port.producedFormats,
    required = true,
    connectionCount = connectedInputs,
    issue = issue
)

// Resolves both ends of a connection; a missing worker, schema or port falls back to a placeholder port.
private fun resolveConnection(
    connection: WorkflowConnection,
    connectionId: String,
    workflow: Workflow,
    registry: WorkerTypeRegistry,
    context: EdgeContext?,
): ResolvedConnection {
    val fromInstance = workflow.workers.firstOrNull { it.id == connection.fromWorkerId }
    // A missing outer instance and an unknown type, schema or port both end in the same
    // placeholder, so the edge still renders with the stored port id.
    val fromPort = fromInstance?.let {
        registry.find(it.workerTypeId)
            ?.schema
            ?.effectiveOutputPorts()
            ?.firstOrNull { port -> port.id == connection.fromOutputPortId }
            ?: unknownOutputPort(connection.fromOutputPortId)
    } ?: unknownOutputPort(connection.fromOutputPortId)
    val toInstance = workflow.workers.firstOrNull { it.id == connection.toWorkerId }
    val toPort = toInstance?.let {
        registry.find(it.workerTypeId)
            ?.schema
            ?.effectiveInputPorts()
            ?.firstOrNull { port -> port.id == connection.toInputPortId }
            ?: unknownInputPort(connection.toInputPortId)
    } ?: unknownInputPort(connection.toInputPortId)
    // Each endpoint shows displayName before effectiveDisplayName, and shows the raw worker id
    // when no instance matches.
    return ResolvedConnection(
        connectionId,
        connection.fromWorkerId,
        connection.fromOutputPortId,
        connection.toWorkerId,
        connection.toInputPortId,
        PortEndpoint(
            fromInstance?.let { it.displayName ?: it.effectiveDisplayName } ?: connection.fromWorkerId,
            fromPort.label,
            fromPort.kind,
            fromPort.cardinality,
            fromPort.producedFormats,
        ),
        PortEndpoint(
            toInstance?.let { it.displayName ?: it.effectiveDisplayName } ?: connection.toWorkerId,
            toPort.label,
            toPort.kind,
            toPort.cardinality,
            toPort.acceptedFormats,
        ),
        context,
    )
}

/**
 * The placeholder accepts any format as a single folder, so an unresolved port still has a kind,
 * cardinality and format to show.
 */
private fun unknownInputPort(portId: String): WorkerInputPort =
    WorkerInputPort(
        id = portId,
        label = "Unknown input",
        kind = ArtifactKind.FOLDER,
        cardinality = ArtifactCardinality.SINGLE,
        acceptedFormats = listOf(ArtifactFormat.any()),
    )

private fun unknownOutputPort(portId: String): WorkerOutputPort =
    WorkerOutputPort(
        id = portId,
        label = "Unknown output",
        kind = ArtifactKind.FOLDER,
        cardinality = ArtifactCardinality.SINGLE,
        producedFormats = listOf(ArtifactFormat.any()),
    )

/**
 * Mixed sums all four of its lists, and an empty binding counts 0.
 */
private fun countBindingItems(binding: InputBinding): Int = when (binding) {
    is InputBinding.UserFiles -> binding.paths.size
    is InputBinding.UserFolders -> binding.paths.size
    is InputBinding.WorkerOutputs -> binding.refs.size
    is InputBinding.PinnedArtifacts -> binding.refs.size
    is InputBinding.Mixed -> binding.userFiles.size + binding.userFolders.size +
        binding.workerOutputs.size + binding.pinnedArtifacts.size
}

/**
 * Only PinnedArtifacts and Mixed carry pinned refs. Every other binding yields an empty list.
 */
private fun selectPinnedRefs(binding: InputBinding): List<PinnedArtifactRef> =
    when (binding) {
        is InputBinding.PinnedArtifacts -> binding.refs
        is InputBinding.Mixed -> binding.pinnedArtifacts
        else -> emptyList()
    }

private fun intOrZero(value: Int?): Int = value ?: 0

private fun Int?.orZero(): Int = intOrZero(this)

/**
 * Keys are (worker id, port id) pairs, and an absent key counts as zero. For example, 2 files and
 * no folder entry gives 2.
 */
private fun countForPort(
    fileCounts: Map<Pair<String, String>, Int>,
    instance: WorkerInstance,
    folderCounts: Map<Pair<String, String>, Int>,
    portId: String,
): Int =
    intOrZero(fileCounts[instance.id to portId]) +
        intOrZero(folderCounts[instance.id to portId])

/**
 * Null becomes empty text rather than the string "null".
 */
private fun Any?.asText(): CharSequence = this?.toString().orEmpty()
private fun Any?.asDisplayText(): CharSequence = this?.toString().orEmpty()
private fun Map.Entry<*, *>.formatEntry(): CharSequence = "$key=$value"

private val WorkerInstance.displayNameOf: CharSequence
    get() = displayName ?: effectiveDisplayName

/**
 * The key's kind comes from isFolder, so the same path bound as a file and as a folder gives two
 * separate metadata entries.
 */
private fun Map<BindingKey, CanvasItemMetadata>.findBindingMetadata(
    binding: WorkflowInputBinding,
    value: String,
    isFolder: Boolean,
): CanvasItemMetadata? =
    this[
        BindingKey(
            binding.workerId,
            binding.inputPortId,
            value,
            if (isFolder) CanvasItemKind.STATIC_FOLDER else CanvasItemKind.STATIC_FILE,
        ),
    ]
