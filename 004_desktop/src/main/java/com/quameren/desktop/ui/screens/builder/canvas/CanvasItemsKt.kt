package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.ControlRunStatus
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePathRunStatus
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowInputPortInspection
import com.quameren.desktop.domain.usecases.builder.WorkflowValidationResult
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.domain.usecases.builder.controlflow.IssueSeverity
import com.quameren.desktop.ui.screens.builder.components.EditorState
import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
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
    val layouts = canvasLayouts(workflow.canvasItems, runId)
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
        .fold(0) { count, binding -> count + binding.binding.sourceCount() }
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
    val linkedWorkers = connectedWorkerIds(canvasWorkflow, connections)

    val workerNodes = canvasWorkflow.workers.map { worker ->
        val workerType = registry.get(worker.workerTypeId)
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
            RunStart.WorkflowStart -> worker.id in reachable
            is RunStart.WorkerStart -> worker.id == runStart.workerId
            is RunStart.ControlStart -> false
        }
        // getValue throws when workerPositions lacks this worker's id.
        WorkerNode(
            id = worker.id,
            name = displayName,
            typeLabel = workerType?.name ?: worker.workerTypeId,
            position = workerPositions.getValue(worker.id),
            color = workerType?.color ?: Color(0xFF475569),
            icon = workerType?.icon ?: Icons.Default.Extension,
            inputs = inputs.map { port ->
                val inspection = portInspectionLookup[worker.id to port.id]
                // The total always uses the raw connection and binding counts. The separate counts
                // prefer the port inspection when one exists.
                val totalSources = incoming[worker.id to port.id].orZero() +
                    bindingCounts[worker.id to port.id].orZero()
                val connectionCount = inspection?.connectionCount ?: incoming[worker.id to port.id].orZero()
                val bindingCount = inspection?.bindingCount ?: bindingCounts[worker.id to port.id].orZero()
                val sourceRefs = inspection?.sources
                    ?.map { source -> source.attachment }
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
            outputs = outputs.map { port ->
                val connected = outgoing[worker.id to port.id].orZero()
                outputPortView(
                    port = port,
                    connectedInputs = connected,
                    issue = inputIssues[worker.id to port.id]?.summarizeIssues(),
                )
            },
            status = workerRunStatus(
                worker.id,
                snapshot,
                running,
                runStates,
                editorStates,
                linkedWorkers,
                inputs,
                workerIssues[worker.id].orEmpty(),
                { portId: String -> portSourceCount(incoming, worker, bindingCounts, portId) },
                workerType?.compatibilityWarnings?.isNotEmpty() == true,
            ),
            version = worker.workerVersion?.let { "v$it" },
            workerVersion = worker.workerVersion,
            compatibilityWarnings = pluginCompatibility[worker.workerPluginId].orEmpty(),
            pluginCount = itemCounts[worker.workerPluginId],
            parameterSummary = parameterSummary(worker, workerType?.schema?.paramFields.orEmpty()),
            state = when {
                // Live editor activity wins while running, then the snapshot's recorded activity.
                // Otherwise an empty activity snapshot is used.
                running -> editorStates[worker.id]?.activity
                snapshot != null -> runStates[worker.id]?.activity
                else -> null
            } ?: WorkerActivitySnapshot(),
            artifactCount = debugManifest?.artifacts?.size ?: 0,
            primaryDebugDirectory = debugManifest?.artifacts?.firstOrNull()?.path?.let { path ->
                path.findDebugDirectory()
            },
            isRunStart = startsRun,
            runNode = runId?.let {
                // Run nodes exist only when a snapshot supplies a run id.
                CanvasNode(
                    runId = it,
                    layoutKey = workerKey(worker.id),
                    kind = CanvasItemKind.WORKER,
                    workerId = worker.id,
                    preferredLabel = displayName,
                )
            },
            compactWarnings = workerType?.compatibilityWarnings?.map { it.message }.orEmpty(),
            itemization = worker.config.itemization.takeIf { it.isPerItem }?.let { itemization ->
                val iterated = inputs.firstOrNull { it.id == itemization.iteratedInputPortId }?.label
                    ?.takeIf { it.isNotBlank() }
                    ?: itemization.iteratedInputPortId
                    ?: "no port"
                // The label falls back to the iterated port id when the port is missing or its
                // label is blank, and to "no port" when no id is set.
                ItemizedIteration(
                    description = iterated,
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
        workflowPinnedArtifacts(
            canvasWorkflow,
            workerPositions,
            selectedRunDebugDirectory,
            artifacts.map { it.toRef() }.toSet(),
        ) + boundPinnedArtifacts(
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
            issue.severity == IssueSeverity.ERROR &&
                (issue.controlId == route.id || issue.routeId == route.id || issue.pathId in pathIds)
        }
        RouteNode(
            id = route.id,
            label = route.name,
            singlePredicate = route.paths.count { it.predicate != null } == 1,
            sourceText = describeRouteSource(route.decisionSource, canvasWorkflow),
            position = controlPositions.getValue(route.id),
            paths = route.paths.map { path ->
                RoutePathNode(
                    pathId = path.id,
                    label = path.label,
                    textRule = path.terminal == RoutePathTerminal.END_SUCCESSFULLY,
                    status = when {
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
            readiness = state?.status?.let { ControlReadiness.fromStatus(it) }
                ?: if (invalid == null) {
                    // An unset or placeholder project path still needs to be chosen.
                    if (projectPath?.projectRelativePath !in setOf("", "input/choose-route-source")) ControlReadiness.READY
                    else ControlReadiness.NEEDS_SETUP
                } else {
                    // A recorded control status takes precedence. Only without one does a
                    // validation error force NEEDS_SETUP.
                    ControlReadiness.NEEDS_SETUP
                },
            failureDetail = state?.safeDetail ?: invalid?.detail,
            startControl = (canvasWorkflow.runStart as? RunStart.ControlStart)?.controlId == route.id,
            runNode = runId?.let {
                CanvasNode(
                    runId = it,
                    layoutKey = controlKey(route.id),
                    kind = CanvasItemKind.CONTROL,
                    controlId = route.id,
                    preferredLabel = route.name,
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
            issue.severity == IssueSeverity.ERROR &&
                (issue.controlId == join.id || issue.controlId == join.routeId || issue.routeId == join.routeId)
        }
        JoinNode(
            id = join.id,
            routeId = join.routeId,
            label = join.name,
            routeLabel = route?.name ?: "Missing Route",
            position = controlPositions.getValue(join.id),
            readiness = state?.status?.let { ControlReadiness.fromStatus(it) } ?: if (invalid == null) ControlReadiness.READY else ControlReadiness.NEEDS_SETUP,
            selectedPathLabel = route?.paths?.firstOrNull { it.id == controlStates[join.routeId]?.selectedPathId }?.label,
            failureDetail = state?.safeDetail ?: invalid?.detail,
            runNode = runId?.let {
                CanvasNode(
                    runId = it,
                    layoutKey = controlKey(join.id),
                    kind = CanvasItemKind.CONTROL,
                    controlId = join.id,
                    preferredLabel = join.name,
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
            fromRouteId = routeId,
            fromPathId = pathId,
            toWorkerId = (to as? WorkflowNodeRef.Worker)?.workerId,
            toControlId = (to as? WorkflowNodeRef.Control)?.controlId,
            active = active,
            inactive = routeOutput != null &&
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
    val startSummary = describeRunStart(canvasWorkflow, reachable)

    // Restored pinned artifacts exist only for a restored run and are placed with the live
    // workflow's canvas items.
    val manifestArtifactNodes = restoredRun?.let {
        restoredPinnedArtifacts(it, canvasWorkflow, workerPositions, workflow.canvasItems)
    }.orEmpty()
    // Edge ids follow list position, so reordering connections changes them. Issues are matched by
    // connection equality.
    val connectionEdges = connections.mapIndexed { index, connection ->
        val id = "connection_$index"
        buildEdge(connection, id, canvasWorkflow, registry, connectionIssues[connection]?.summarizeIssues())
    }
    // The run-detail id and compact layout are tied to the snapshot, not to the restored run.
    return WorkflowCanvasModel(
        workflowName = canvasWorkflow.name,
        startSummary = startSummary,
        pinnedArtifacts = artifactNodes,
        restoredPinnedArtifacts = manifestArtifactNodes,
        workers = workerNodes,
        routes = routeNodes,
        joins = joinNodes,
        workerRouteEdges = workerRouteEdges,
        controlEdges = controlEdges,
        edges = connectionEdges,
        safeDetailRunId = snapshot?.runId,
        compactLayout = snapshot != null,
    )
}
