/*
 * Turns a portable workflow package into new workers, connections, input bindings, flow controls
 * and canvas nodes, and appends them to the workflow currently in the slot. importWorkflow runs
 * cheap package checks first: content, minimum app version and unique refs. It then mints fresh
 * ids for every package token and translates each section through those id maps. Unresolvable file
 * paths, pins and worker refs become warnings, while broken control references become errors. The
 * merged candidate must pass basic and control-flow validation. On any error the caller gets the
 * unchanged base workflow back with the messages, so nothing is half-applied.
 */
package com.quameren.desktop.domain.catalog

import com.quameren.desktop.version.RequirementChecker
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.data.marketplace.workflows.PortableCanvasItemKind
import com.quameren.desktop.data.marketplace.workflows.PortableControlOutputRef
import com.quameren.desktop.data.marketplace.workflows.PortableInputBinding
import com.quameren.desktop.data.marketplace.workflows.PortableOutputPortRef
import com.quameren.desktop.data.marketplace.workflows.PortablePredicateGroup
import com.quameren.desktop.data.marketplace.workflows.PortablePredicateLiteral
import com.quameren.desktop.data.marketplace.workflows.PortablePredicateOperand
import com.quameren.desktop.data.marketplace.workflows.PortableRouteDecisionSource
import com.quameren.desktop.data.marketplace.workflows.PortableRunStart
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflowControl
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflowNodeRef
import com.quameren.desktop.data.marketplace.workflows.validateMinAppVersion
import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.PredicateValueType
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.TextComparisonOptions
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowPrimaryOutput
import com.quameren.desktop.domain.marketplace.WorkflowMaterializationRequest
import com.quameren.desktop.domain.marketplace.WorkflowMaterializationResult
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowIssue
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File
import java.nio.file.Paths
import java.util.UUID
import kotlin.math.abs

/**
 * Materializes a portable workflow package into the given workflow.
 *
 * Produces a candidate graph plus the minted ids; dangling references become
 * diagnostics instead of failing the whole import.
 */
class WorkflowImporter(
    /** App version checked against the package's minimum app version. */
    private val appVersion: String = ReleaseConfig.version,
) {
    /**
     * Each early return hands back request.current untouched, so a failed import never alters the
     * slot. Warnings are only returned once the import reaches the final validation step. Errors
     * gathered before that point stop the import at the first gate that collects them.
     */
    fun importWorkflow(request: WorkflowMaterializationRequest): WorkflowMaterializationResult {
        val portable = request.portable
        val base = request.current
        val warnings = mutableListOf<String>()
        val errors = mutableListOf<String>()

        // A package counts as empty only when it has no workers and also no Route control. A
        // package holding just a Route and its Join is still accepted.
        if (portable.workers.isEmpty() &&
            portable.controls.none { it is PortableWorkflowControl.Route }
        ) {
            return WorkflowMaterializationResult(base, errors = listOf("The workflow package has no workers or Route."))
        }
        // A non-null result is treated as the single error message for the package's
        // minimum-version field.
        val invalidBinding = validateMinAppVersion(portable)
        if (invalidBinding != null) {
            return WorkflowMaterializationResult(
                base,
                errors = listOf(invalidBinding),
            )
        }

        // Package gates precede writes.
        RequirementChecker
            .failureMessage(portable.minAppVersion, appVersion, "Workflow \"${portable.name.ifBlank { "(unnamed)" }}\"")
            ?.let { return WorkflowMaterializationResult(base, errors = listOf(it)) }

        // Reference problems are checked before any ids are minted. Duplicate refs would otherwise
        // collapse silently in the associate maps below, and edges would attach to the wrong node.
        validateReferences(portable, errors)
        if (errors.isNotEmpty()) {
            return WorkflowMaterializationResult(base, errors = errors)
        }

        // Mint a fresh local id for every package-internal token so it can never collide
        // with the slot or with another imported copy.
        val minted = portable.workers.associate { it.ref to UUID.randomUUID().toString() }
        // Route and Join refs share one map, so a control ref looked up here can name either kind.
        val mintedControls = portable.controls.associate { it.ref to UUID.randomUUID().toString() }
        // Path ids are keyed by the (route ref, path ref) pair. This is why validateReferences
        // only requires path refs to be unique within their own Route.
        val paths =
            portable.controls.filterIsInstance<PortableWorkflowControl.Route>()
                .flatMap { route -> route.paths.map { (route.ref to it.ref) to UUID.randomUUID().toString() } }
                .toMap()

        // Deduplicate output folders against the target slot's live graph.
        val usedFolders =
            base.workers
                .mapNotNull { normalizeRelativePath(it.config.outputFolderName) }
                .toMutableSet()
        // usedFolders grows as each worker is processed. Two imported workers asking for the same
        // folder are therefore separated from each other, as well as from the existing workers.
        val workers =
            portable.workers.mapIndexed { index, portableWorker ->
                val configuredFolder = portableWorker.config.outputFolderName
                // A folder that normalizes to nothing, such as blank, ".", absolute or climbing
                // with "..", is replaced. For example, with 3 existing workers the first imported
                // worker (index 0) falls back to "4_imported".
                val folder =
                    if (normalizeRelativePath(configuredFolder) != null) {
                        configuredFolder
                    } else {
                        "${base.workers.size + index + 1}_imported".also {
                            warnings +=
                                "Worker '${portableWorker.displayName ?: portableWorker.pluginId}' had an invalid output folder '$configuredFolder'; using '$it'."
                        }
                    }
                // For example, "out" with "out" and "out_2" already used becomes "out_3", and the
                // rename is reported as a warning.
                val unique = uniqueOutputFolder(folder, usedFolders)
                if (unique != folder) {
                    warnings +=
                        "Output folder '$folder' already exists in this workflow; imported worker uses '$unique'."
                }
                // The non-null assertion holds because unique is either a folder that already
                // normalized, or the generated "N_imported" name, or one of these with a "_N"
                // suffix.
                usedFolders += normalizeRelativePath(unique)!!
                val config = portableWorker.config.copy(outputFolderName = unique)
                // The worker gets its minted id rather than the package ref. Every later section
                // must map refs through minted to point at it.
                WorkerInstance(
                    id = minted.getValue(portableWorker.ref),
                    // Versioned workers use their runtime id, falling back to the plugin id.
                    workerTypeId =
                        portableWorker.version?.let { WorkerVersionKey.runtimeId(portableWorker.pluginId, it) }
                            ?: portableWorker.pluginId,
                    config = config,
                    displayName = portableWorker.displayName,
                    workerPluginId = portableWorker.pluginId,
                    workerVersion = portableWorker.version,
                    schemaHash = portableWorker.schemaHash,
                    configSnapshots = portableWorker.version?.let { mapOf("v$it" to config) } ?: emptyMap(),
                )
            }

        // Connections with an unknown endpoint are dropped with a warning, not an error, and the
        // rest of the import goes on. Ports are copied as given.
        val connections =
            portable.connections.mapNotNull { edge ->
                val from = minted[edge.from]
                val to = minted[edge.to]
                if (from == null || to == null) {
                    warnings += "Dropped a connection with an unknown worker ref (${edge.from} -> ${edge.to})."
                    null
                } else {
                    WorkflowConnection(from, edge.fromPort, to, edge.toPort)
                }
            }

        // A binding is dropped with a warning when its worker ref is unknown. It is also dropped
        // when toInputBinding resolves nothing; in that case the specific warnings come from the
        // path and pin helpers.
        val inputBindings =
            portable.inputBindings.mapNotNull { entry ->
                val worker = minted[entry.worker]
                if (worker == null) {
                    warnings += "Dropped an input binding for unknown worker ref ${entry.worker}."
                    null
                } else {
                    toInputBinding(entry.binding, request, minted, warnings)?.let {
                        WorkflowInputBinding(worker, entry.inputPortId, it)
                    }
                }
            }

        // Controls in input order; every cross-kind reference gets a diagnostic.
        val controls =
            portable.controls.mapNotNull { control ->
                when (control) {
                    is PortableWorkflowControl.Route -> {
                        // getValue cannot fail here, because mintedControls was built from this
                        // same controls list.
                        val routeId = mintedControls.getValue(control.ref)
                        // Any minted control ref passes this lookup. This step checks only that
                        // the referenced control exists in the package.
                        val matchingJoin = mintedControls[control.matchingJoin]
                        if (matchingJoin == null) {
                            errors += "Route '${control.name}' references a missing Join."
                            null
                        } else {
                            // Each branch either yields a source or records an error and yields
                            // null. A null skips the whole Route through the elvis return below.
                            val source = when (val source = control.decisionSource) {
                                is PortableRouteDecisionSource.WorkerOutput -> {
                                    val worker = minted[source.ref.worker]
                                    if (worker == null) {
                                        errors += "Route '${control.name}' references a missing source worker."
                                        null
                                    } else {
                                        RouteDecisionSource.WorkerOutput(
                                            OutputPortRef(worker, source.ref.outputPortId),
                                        )
                                    }
                                }
                                is PortableRouteDecisionSource.PinnedArtifact -> {
                                    // If the request has no resolver, the safe call yields null,
                                    // which is not false, so the pin is kept. Only a resolver that
                                    // omits the ref turns it into an error.
                                    if (request.resolvePinnedRefs?.invoke(listOf(source.ref))
                                            ?.contains(source.ref) == false) {
                                        errors += "Route '${control.name}' references a pin that no longer resolves."
                                        null
                                    } else {
                                        RouteDecisionSource.PinnedArtifact(source.ref)
                                    }
                                }
                                is PortableRouteDecisionSource.ProjectPath -> {
                                    val resolved = resolveInputPath(source.path, request, warnings)
                                    if (resolved == null) {
                                        errors += "Route '${control.name}' decision source could not be materialized."
                                        null
                                    } else {
                                        // Without a project root, relative stays null and the
                                        // source is rejected below. relativeTo throws when the
                                        // paths have no common base, and runCatching turns that
                                        // into null as well.
                                        val relative =
                                            request.projectRoot?.let { root ->
                                                runCatching {
                                                    File(resolved).canonicalFile.relativeTo(root.canonicalFile)
                                                        .path.replace('\\', '/')
                                                }.getOrNull()
                                            }
                                        if (
                                            relative.isNullOrBlank() ||
                                            relative == ".." ||
                                            relative.startsWith("../")
                                        ) {
                                            errors += "Route '${control.name}' decision source is outside this project."
                                            null
                                        } else {
                                            RouteDecisionSource.ProjectPath(relative, source.kind)
                                        }
                                    }
                                }
                            } ?: return@mapNotNull null
                            WorkflowControl.Route(
                                id = routeId,
                                name = control.name,
                                decisionSource = source,
                                paths =
                                    runCatching {
                                        // valueOf on RoutePathTerminal, and inside
                                        // toPredicateGroup, throws for an enum name this build
                                        // does not know. runCatching catches that so the Route
                                        // becomes an error instead of aborting the import.
                                        control.paths.map { p ->
                                            RoutePath(
                                                id = paths.getValue(control.ref to p.ref),
                                                label = p.label,
                                                predicate = p.predicate?.let { toPredicateGroup(it) },
                                                terminal = RoutePathTerminal.valueOf(p.terminal.name),
                                            )
                                        }
                                    }.getOrElse {
                                        // Returning from mapNotNull here drops the whole Route,
                                        // not just the bad path.
                                        errors += "Route '${control.name}' contains an invalid rule value."
                                        return@mapNotNull null
                                    },
                                matchingJoinId = matchingJoin,
                                evaluatorVersion = control.evaluatorVersion,
                            )
                        }
                    }
                    is PortableWorkflowControl.Join -> {
                        // A Join needs its Route ref to resolve. Its own id comes from
                        // mintedControls, like the Route's.
                        val route = mintedControls[control.route]
                        if (route == null) {
                            errors += "Join '${control.name}' references a missing Route."
                            null
                        } else {
                            WorkflowControl.Join(mintedControls.getValue(control.ref), control.name, route)
                        }
                    }
                }
            }

        // Control edges translate both ends through the minted maps. Any missing piece drops the
        // edge with an error, which in turn fails the import at the end.
        val controlEdges =
            portable.controlConnections.mapNotNull { edge ->
                val from =
                    when (val ref = edge.from) {
                        is PortableControlOutputRef.RoutePathOutput -> {
                            val route = mintedControls[ref.route]
                            val path = paths[ref.route to ref.path]
                            if (route == null || path == null) {
                                errors += "A control edge references a missing Route path."
                                null
                            } else {
                                ControlOutputRef.RoutePathOutput(route, path)
                            }
                        }
                        is PortableControlOutputRef.JoinOutput -> {
                            val join = mintedControls[ref.join]
                            if (join == null) {
                                errors += "A control edge references a missing Join."
                                null
                            } else {
                                ControlOutputRef.JoinOutput(join)
                            }
                        }
                    } ?: return@mapNotNull null
                // The target may be a worker or a control. Each kind is looked up only in its own
                // id map.
                val to =
                    when (val ref = edge.to) {
                        is PortableWorkflowNodeRef.Worker -> minted[ref.worker]?.let(WorkflowNodeRef::Worker)
                        is PortableWorkflowNodeRef.Control -> mintedControls[ref.control]?.let(WorkflowNodeRef::Control)
                    }
                if (to == null) {
                    errors += "A control edge references a missing target."
                    null
                } else {
                    // Package edge ids are only checked for uniqueness and are never reused. Every
                    // edge gets a fresh UUID.
                    WorkflowControlConnection(UUID.randomUUID().toString(), from, to)
                }
            }

        // Every reference in a group must resolve, or the whole group fails.
        val exclusiveGroups =
            portable.exclusiveInputGroups.mapNotNull { group ->
                val route = mintedControls[group.route]
                val join = mintedControls[group.join]
                val target = minted[group.targetWorker]
                val sources =
                    group.sources.mapNotNull { source ->
                        minted[source.worker]?.let { OutputPortRef(it, source.outputPortId) }
                    }
                // The size comparison catches a partially resolved source list. For example, 3
                // sources with one unknown worker leave 2 mapped refs, and the group is rejected.
                if (route == null || join == null || target == null || sources.size != group.sources.size) {
                    errors += "An exclusive input group contains an unknown reference."
                    null
                } else {
                    WorkflowExclusiveInputGroup(
                        UUID.randomUUID().toString(),
                        route,
                        join,
                        target,
                        group.targetInputPortId,
                        sources,
                    )
                }
            }

        // Canvas: package coordinates are relative, so translate worker + flow-control
        // nodes into an unoccupied cluster beside what the slot already holds. Static hints
        // are recreated against this project.
        val layout = layoutCanvas(portable, base, request.viewportCenter)
        // Canvas items follow the package order. Items whose worker or control ref does not
        // resolve are skipped without a message.
        val canvasItems = mutableListOf<CanvasItemMetadata>()
        // Holds package worker refs that received a canvas node, so the fallback loop below adds
        // nodes only for the rest.
        val mintedCanvasWorkers = mutableSetOf<String>()
        portable.canvasItems.forEach { item ->
            when (item.kind) {
                PortableCanvasItemKind.WORKER -> {
                    val ref = item.worker ?: return@forEach
                    val id = minted[ref] ?: return@forEach
                    // first cannot fail, because id came from minted, and every minted id belongs
                    // to a worker built above.
                    val worker = workers.first { it.id == id }
                    mintedCanvasWorkers += ref
                    canvasItems +=
                        CanvasItemMetadata(
                            id = "worker_$id",
                            kind = CanvasItemKind.WORKER,
                            workerId = id,
                            title = worker.displayName ?: worker.effectiveDisplayName,
                            position = layout.positionAt(item.x, item.y),
                        )
                }
                PortableCanvasItemKind.CONTROL -> {
                    val ref = item.control ?: return@forEach
                    val id = mintedControls[ref] ?: return@forEach
                    canvasItems +=
                        CanvasItemMetadata(
                            id = "control_$id",
                            kind = CanvasItemKind.CONTROL,
                            controlId = id,
                            title = item.title,
                            position = layout.positionAt(item.x, item.y),
                        )
                }
                // Static hints go through the same path resolution as input bindings, so warnings
                // about missing or escaping paths land in the same list. The title falls back to
                // the file name.
                PortableCanvasItemKind.STATIC_FILE, PortableCanvasItemKind.STATIC_FOLDER -> {
                    val logical = item.path ?: return@forEach
                    val actual = resolveInputPath(logical, request, warnings) ?: return@forEach
                    val kind =
                        if (item.kind == PortableCanvasItemKind.STATIC_FOLDER) {
                            CanvasItemKind.STATIC_FOLDER
                        } else {
                            CanvasItemKind.STATIC_FILE
                        }
                    canvasItems +=
                        CanvasItemMetadata(
                            id = UUID.randomUUID().toString(),
                            kind = kind,
                            path = actual,
                            title = item.title ?: File(actual).name,
                            position = layout.positionAt(item.x, item.y),
                        )
                }
                // Pinned-artifact items keep the package's worker, port and run ids as given. They
                // are not translated through minted.
                PortableCanvasItemKind.PINNED_ARTIFACT -> {
                    canvasItems +=
                        CanvasItemMetadata(
                            id = UUID.randomUUID().toString(),
                            kind = CanvasItemKind.PINNED_ARTIFACT,
                            workerId = item.pinnedWorkerId,
                            outputPortId = item.pinnedOutputPortId,
                            runId = item.pinnedRunId,
                            path = item.path,
                            title = item.title,
                            position = layout.positionAt(item.x, item.y),
                        )
                }
            }
        }
        // Belt-and-suspenders: a worker the package left off the canvas still gets a node.
        workers.forEachIndexed { index, worker ->
            if (portable.workers[index].ref !in mintedCanvasWorkers) {
                // workers was built with mapIndexed over portable.workers, so the same index pairs
                // each built worker with its package entry.
                canvasItems +=
                    CanvasItemMetadata(
                        id = "worker_${worker.id}",
                        kind = CanvasItemKind.WORKER,
                        workerId = worker.id,
                        title = worker.displayName ?: worker.effectiveDisplayName,
                        position = layout.gridPosition(index),
                    )
            }
        }

        // Run-start / primary output travel only onto an empty slot.
        val runStart =
            if (base.workers.isEmpty()) {
                // A missing worker or Route downgrades the run start to WorkflowStart with a
                // warning. It does not fail the import.
                when (val start = portable.runStart) {
                    is PortableRunStart.WorkflowStart -> RunStart.WorkflowStart
                    is PortableRunStart.WorkerStart ->
                        minted[start.worker]?.let(RunStart::WorkerStart)
                            ?: RunStart.WorkflowStart.also { warnings += "The package's run start pointed at a missing worker; using workflow start." }
                    is PortableRunStart.ControlStart -> {
                        val route = mintedControls[start.control]
                        // The ref must map to a control that survived as a Route. A Join ref, or a
                        // Route dropped because of errors, falls back to WorkflowStart.
                        if (route == null || controls.firstOrNull { it.id == route } !is WorkflowControl.Route) {
                            warnings += "The package's run start pointed at a missing Route; using workflow start."
                            RunStart.WorkflowStart
                        } else {
                            RunStart.ControlStart(route)
                        }
                    }
                }
            } else {
                // A slot that already has workers keeps its own run start and primary output,
                // whatever the package declares.
                base.runStart
            }
        val primaryOutput =
            if (base.workers.isEmpty()) {
                portable.primaryOutput?.let {
                    val worker = minted[it.worker]
                    if (worker == null) {
                        warnings += "The package's primary output pointed at a missing worker; using the default result."
                        null
                    } else {
                        WorkflowPrimaryOutput(worker, it.outputPortId)
                    }
                }
            } else {
                base.primaryOutput
            }

        // All package content is appended after the existing lists. updatedAt takes the current
        // wall-clock time.
        val candidate =
            base.copy(
                workers = base.workers + workers,
                connections = base.connections + connections,
                inputBindings = base.inputBindings + inputBindings,
                canvasItems = base.canvasItems + canvasItems,
                runStart = runStart,
                primaryOutput = primaryOutput,
                updatedAt = System.currentTimeMillis(),
                controls = base.controls + controls,
                controlConnections = base.controlConnections + controlEdges,
                exclusiveInputGroups = base.exclusiveInputGroups + exclusiveGroups,
            )
        // validateBasic is a Result. Its failure message is folded into errors instead of being
        // thrown.
        candidate.validateBasic()
            .onFailure { errors += "The imported graph did not validate: ${it.message}" }
        // Control-flow issues are joined into one error line, each formatted as "code: message".
        val controlResult = ControlFlowValidator().validate(candidate)
        if (!controlResult.isValid) {
            errors += "The imported flow controls did not validate: ${controlResult.issues.joinToString("; ") { it.formatIssue() }}"
        }
        // Errors here include those collected while mapping controls, edges and groups, so any
        // broken control reference lands here. The base workflow comes back with both warnings and
        // errors.
        if (errors.isNotEmpty()) {
            return WorkflowMaterializationResult(base, warnings = warnings, errors = errors)
        }

        // The added ids are listed in package order and cover only what this import created.
        return WorkflowMaterializationResult(
            workflow = candidate,
            addedWorkerIds = workers.map { it.id },
            addedControlIds = controls.map { it.id },
            warnings = warnings,
        )
    }

    /** Refs are package-internal tokens; blank or repeated tokens make edges ambiguous. */
    private fun validateReferences(
        portable: PortableWorkflow,
        errors: MutableList<String>,
    ) {
        // Blank refs give one error per occurrence. Duplicates give one error per distinct ref,
        // sorted so the messages come out in a stable order. For example, ["a", "", "a"] yields a
        // blank error and "Duplicate worker reference 'a'."
        fun reportRefProblems(
            kind: String,
            refs: List<String>,
        ) {
            refs.filter(String::isBlank).forEach { errors += "$kind reference cannot be blank." }
            refs.groupingBy { it }.eachCount()
                .filterValues { it > 1 }
                .toSortedMap()
                .forEach { (ref, _) -> errors += "Duplicate $kind reference '$ref'." }
        }
        reportRefProblems("worker", portable.workers.map { it.ref })
        reportRefProblems("control", portable.controls.map { it.ref })
        reportRefProblems("control edge", portable.controlConnections.map { it.id })
        reportRefProblems("exclusive input group", portable.exclusiveInputGroups.map { it.id })
        // Path and clause refs are checked per Route. This matches the (route, path) keys minted
        // for paths.
        portable.controls.filterIsInstance<PortableWorkflowControl.Route>().forEach { route ->
            reportRefProblems("path in Route '${route.ref}'", route.paths.map { it.ref })
            reportRefProblems(
                "predicate clause in Route '${route.ref}'",
                route.paths.flatMap { it.predicate?.clauses ?: emptyList() }.map { it.ref },
            )
        }
    }

    /**
     * Enums are mapped by name, and valueOf throws for names this build lacks. The caller's
     * runCatching relies on that throw. Each clause gets a fresh UUID, and package clause refs are
     * not carried over.
     */
    private fun toPredicateGroup(group: PortablePredicateGroup): PredicateGroup =
        PredicateGroup(
            combinator = PredicateCombinator.valueOf(group.combinator.name),
            clauses =
                group.clauses.map { clause ->
                    PredicateClause(
                        id = UUID.randomUUID().toString(),
                        operand =
                            when (val operand = clause.operand) {
                                is PortablePredicateOperand.ArtifactFact -> PredicateOperand.ArtifactFact(ArtifactFactKind.valueOf(operand.fact.name))
                                is PortablePredicateOperand.ContractField ->
                                    PredicateOperand.ContractField(operand.contractId, operand.contractVersion, operand.schemaHash, operand.jsonPointer, PredicateValueType.valueOf(operand.valueType.name))
                            },
                        operator = PredicateOperator.valueOf(clause.operator.name),
                        expected = clause.expected?.let(::toPredicateLiteral),
                        textOptions = clause.textOptions?.let { TextComparisonOptions(matchCase = it.matchCase) },
                    )
                },
        )

    /**
     * Maps each literal kind one-to-one, keeping its value in the same textual or boolean form.
     */
    private fun toPredicateLiteral(literal: PortablePredicateLiteral): PredicateLiteral =
        when (literal) {
            is PortablePredicateLiteral.Text -> PredicateLiteral.Text(literal.value)
            is PortablePredicateLiteral.Decimal -> PredicateLiteral.Decimal(literal.canonical)
            is PortablePredicateLiteral.BooleanValue -> PredicateLiteral.BooleanValue(literal.value)
            is PortablePredicateLiteral.DateValue -> PredicateLiteral.DateValue(literal.isoDate)
            is PortablePredicateLiteral.DateTime -> PredicateLiteral.DateTime(literal.iso8601)
        }

    /**
     * Returns null to drop the binding when nothing usable resolved. Partial results are kept, and
     * the helpers have already warned about each dropped item.
     */
    private fun toInputBinding(
        binding: PortableInputBinding,
        request: WorkflowMaterializationRequest,
        minted: Map<String, String>,
        warnings: MutableList<String>,
    ): InputBinding? =
        when (binding) {
            is PortableInputBinding.UserFiles -> {
                val files = binding.paths.mapNotNull { resolveInputPath(it, request, warnings) }
                // An empty path list stays as an empty UserFiles binding. Null comes only when
                // every given path was dropped.
                if (files.isEmpty() && binding.paths.isNotEmpty()) null else InputBinding.UserFiles(files)
            }
            is PortableInputBinding.UserFolders -> {
                val folders = binding.paths.mapNotNull { resolveInputPath(it, request, warnings) }
                if (folders.isEmpty() && binding.paths.isNotEmpty()) null else InputBinding.UserFolders(folders)
            }
            is PortableInputBinding.WorkerOutputs -> {
                val refs = toOutputPortRefs(minted, warnings, binding.refs)
                // Unlike files, worker and pin bindings are dropped whenever the resulting list is
                // empty, including when the package list was empty.
                if (refs.isEmpty()) null else InputBinding.WorkerOutputs(refs)
            }
            is PortableInputBinding.PinnedArtifacts -> {
                val pinned = resolvePinnedArtifacts(request, warnings, binding.refs)
                if (pinned.isEmpty()) null else InputBinding.PinnedArtifacts(pinned)
            }
            is PortableInputBinding.Mixed -> {
                // Each kind is resolved independently, so a Mixed binding keeps whatever resolved
                // in any of its kinds.
                val mixed =
                    InputBinding.Mixed(
                        userFiles = binding.userFiles.mapNotNull { resolveInputPath(it, request, warnings) },
                        userFolders = binding.userFolders.mapNotNull { resolveInputPath(it, request, warnings) },
                        workerOutputs = toOutputPortRefs(minted, warnings, binding.workerOutputs),
                        pinnedArtifacts = resolvePinnedArtifacts(request, warnings, binding.pinnedArtifacts),
                    )
                // Nothing resolved in any kind -> drop the whole binding.
                if (
                    mixed.userFiles.isEmpty() &&
                    mixed.userFolders.isEmpty() &&
                    mixed.workerOutputs.isEmpty() &&
                    mixed.pinnedArtifacts.isEmpty()
                ) {
                    null
                } else {
                    mixed
                }
            }
        }

    /** Portable `samples/` paths resolve against the extracted samples folder; relative paths against the project root. */
    private fun resolveInputPath(
        path: String,
        request: WorkflowMaterializationRequest,
        problems: MutableList<String>,
    ): String? {
        // Branch order matters: the escape check for samples/ paths must run before the sample
        // root is joined. For example, "samples/../../x" leaves "../../x" after the prefix is
        // removed, so it is dropped.
        val resolved =
            when {
                path.startsWith("samples/") && !staysBelowBase(path.removePrefix("samples/")) -> {
                    problems += "Dropped sample path '$path' — it leads outside the extracted samples folder."
                    null
                }
                path.startsWith("samples/") ->
                    request.sampleRoot
                        ?.let { File(it, path.removePrefix("samples/")) }
                        ?: run {
                            problems += "Dropped sample path '$path' — the package brought no extracted samples."
                            null
                        }
                // Absolute paths are taken as they stand, without checking them against the
                // project root.
                File(path).isAbsolute -> File(path)
                // A relative path needs a project root and must not climb out of it. For example,
                // "data/../../etc" normalizes to "../etc" and is dropped.
                request.projectRoot != null && !staysBelowBase(path) -> {
                    problems += "Dropped relative path '$path' — it leads outside the project root."
                    null
                }
                request.projectRoot != null -> File(request.projectRoot, path)
                else -> {
                    problems += "Dropped relative path '$path' — no project root to resolve it against."
                    null
                }
            }
        // The path is still returned, so the binding keeps pointing at a file the user can supply
        // later.
        if (resolved != null && !resolved.exists()) {
            // Missing inputs are kept, with a warning.
            problems += "The imported input '${resolved.name}' does not exist yet (${resolved.path}); rebind it before running."
        }
        return resolved?.path
    }

    /** A relative path stays below its base folder when no normalized segment climbs out of it. */
    private fun staysBelowBase(relative: String): Boolean =
        runCatching {
            // For example, "a/../b" normalizes to "b" and passes, while "a/../../b" normalizes to
            // "../b" and fails. A string Paths cannot parse also yields false.
            Paths.get(relative).normalize().none { it.toString() == ".." }
        }.getOrDefault(false)

    private fun toOutputPortRefs(
        minted: Map<String, String>,
        warnings: MutableList<String>,
        refs: List<PortableOutputPortRef>,
    ): List<OutputPortRef> =
        refs.mapNotNull { ref ->
            val worker = minted[ref.worker]
            if (worker == null) {
                warnings += "Dropped a worker-output ref to unknown worker ref ${ref.worker}."
                null
            } else {
                OutputPortRef(worker, ref.outputPortId)
            }
        }

    /** Pins the resolver cannot resolve are dropped with a warning. */
    private fun resolvePinnedArtifacts(
        request: WorkflowMaterializationRequest,
        warnings: MutableList<String>,
        refs: List<PinnedArtifactRef>,
    ): List<PinnedArtifactRef> {
        // Without a resolver every pin is kept unchecked.
        val resolver = request.resolvePinnedRefs ?: return refs
        val resolved = resolver(refs)
        val dropped = refs.filterNot { it in resolved }
        if (dropped.isNotEmpty()) {
            warnings += "Dropped ${dropped.size} pinned input(s) that no longer resolve in this project."
        }
        // Filters the original list, so the package order is kept and only resolved pins remain.
        return refs.filter { it in resolved }
    }

    /**
     * Computes the offset that places the package's worker and control nodes near the
     * viewport centre (or, failing that, beside existing workers), shifting right up to
     * 24 times until no node lands inside the spacing box of an existing worker. Workers
     * missing from the package canvas are laid out on a grid below the package.
     */
    private fun layoutCanvas(
        portable: PortableWorkflow,
        existing: Workflow,
        viewportCenter: CanvasPosition?,
    ): CanvasLayout {
        // Only workers on the live canvas count as obstacles. Items carrying a runId and control
        // nodes are ignored.
        val occupied =
            existing.canvasItems.filter { it.kind == CanvasItemKind.WORKER && it.runId == null }
                .map { it.position }
        val portableNodes =
            portable.canvasItems.filter {
                it.kind == PortableCanvasItemKind.WORKER || it.kind == PortableCanvasItemKind.CONTROL
            }
        val minX = portableNodes.minOfOrNull { it.x } ?: 0f
        val minY = portableNodes.minOfOrNull { it.y } ?: 0f
        // The anchor is the viewport centre if given. Otherwise it is 430 to the right of the
        // rightmost existing worker, at the topmost worker's y. With no workers at all it is (420,
        // 160). For example, workers at x=500 and y=100 give an anchor of (930, 100).
        val anchor =
            viewportCenter
                ?: occupied.maxOfOrNull { it.x }?.let { CanvasPosition(it + 430f, occupied.minOf { position -> position.y }) }
                ?: CanvasPosition(420f, 160f)
        var offsetX = anchor.x - minX
        val offsetY = anchor.y - minY
        // return@repeat ends only the current iteration. Once there is no collision, later
        // iterations see the same offset and leave it alone, so the shift stops at the first free
        // column, or after 24 shifts of 430 (10320).
        repeat(24) {
            val collides =
                portableNodes.any { point ->
                    val x = point.x + offsetX
                    val y = point.y + offsetY
                    occupied.any { current -> abs(current.x - x) < 120f && abs(current.y - y) < 120f }
                }
            if (!collides) return@repeat
            offsetX += 430f
        }
        // The grid origin sits 280 below the lowest package node, at the package's left edge after
        // shifting.
        val controlOrigin = CanvasPosition(minX + offsetX, (portableNodes.maxOfOrNull { it.y } ?: 0f) + offsetY + 280f)
        return CanvasLayout(offsetX, offsetY, controlOrigin)
    }

    /**
     * Yields a canonical forward-slash key, or null when the path is unusable. For example, "
     * out/./a " becomes "out/a", while "", ".", "../x" and absolute paths give null.
     */
    private fun normalizeRelativePath(path: String): String? =
        runCatching {
            val value = path.trim()
            require(value.isNotEmpty())
            require(!File(value).isAbsolute)
            // Absoluteness is checked both before and after Paths parsing, since the two checks
            // can judge a string differently.
            val normalized = Paths.get(value).normalize()
            require(!normalized.isAbsolute)
            val text = normalized.toString()
            require(text.isNotBlank() && text != ".")
            require(normalized.none { it.toString() == ".." })
            text.replace('\\', '/')
        }.getOrNull()

    /** A coincident folder is renamed `_N`. */
    private fun uniqueOutputFolder(
        folder: String,
        used: Set<String>,
    ): String {
        // A folder without a valid key is returned unchanged. The caller only passes folders that
        // normalize.
        val key = normalizeRelativePath(folder) ?: return folder
        if (key !in used) return folder
        var suffix = 2
        while (true) {
            // The suffix is appended to the raw folder, not the key, so the user's spelling is
            // kept. For example, "out" gives "out_2", then "out_3".
            val candidate = "${folder}_$suffix"
            val candidateKey = normalizeRelativePath(candidate)
            if (candidateKey != null && candidateKey !in used) {
                return candidate
            }
            suffix++
        }
    }

    /**
     * Formats an issue as "code: message" for the joined validation error.
     */
    private fun ControlFlowIssue.formatIssue(): String = "$code: $message"

    companion object

    /**
     * Holds the shift chosen by layoutCanvas. Package coordinates pass through positionAt, and
     * workers without a canvas node go through gridPosition.
     */
    private class CanvasLayout(
        private val offsetX: Float,
        private val offsetY: Float,
        private val origin: CanvasPosition,
    ) {
        /**
         * For example, a package node at (40, 20) with offset (890, 80) lands at (930, 100).
         */
        fun positionAt(x: Float, y: Float) = CanvasPosition(x + offsetX, y + offsetY)
        /**
         * Three columns spaced 430 apart and rows spaced 280 apart. Index 4 lands at origin plus
         * (430, 280).
         */
        fun gridPosition(index: Int) =
            CanvasPosition(
                x = origin.x + (index % 3) * 430f,
                y = origin.y + (index / 3) * 280f,
            )
    }
}
