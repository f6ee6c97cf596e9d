/*
 * Turns an authoring Workflow into a PortableWorkflow for one of three package modes, recording
 * warnings, errors, required credentials and a plan of files to copy instead of stopping at the
 * first problem. exportPackage validates the graph and gives every worker, control and Route path
 * a portable id. It then maps, in order, workers (through stripCredentials), connections, input
 * bindings, controls, control edges, exclusive groups, canvas items, run start and primary output.
 * File references go through toPortablePath and resolvePinnedArtifact, which share one
 * ExportContext whose path map copies each source file once. withHistoricalConfigs separately
 * strips credentials from a workflow's current and saved worker configurations for handover.
 */
package com.quameren.desktop.data.marketplace.workflows

import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowAnalyzer
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidationIssue
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import java.io.File

/**
 * Packages a canvas workflow: strips credentials and machine-local paths, and
 * enumerates required inputs/secrets for the importer.
 */
class WorkflowPackageExporter(
    private val registry: WorkerTypeRegistry,
) {

    /**
     * Returns a copy that carries each worker's configuration and saved configuration
     * snapshots with credential values removed. A missing historical schema throws.
     */
    fun withHistoricalConfigs(
        workflow: Workflow,
        options: WorkflowExportOptions,
    ): Workflow = workflow.copy(
        workers = workflow.workers.map { worker ->
            worker.copy(
                config = stripCredentials(
                    config = worker.config,
                    schema = registry.find(worker.workerTypeId)?.schema
                        ?: worker.workerVersion?.let { options.schemaFallback(worker.workerPluginId, it) }
                        ?: error(
                            "Cannot identify credential fields in historical worker " +
                                "'${worker.effectiveDisplayName}'. Install its version before exporting run history.",
                        ),
                    workerId = worker.id,
                    displayName = worker.effectiveDisplayName,
                    packageMode = PackageMode.PROJECT_PACKAGE,
                    handover = true,
                    exportOptions = options.copy(handover = true),
                    requiredCredentials = mutableListOf(),
                    warnings = mutableListOf(),
                    errors = mutableListOf(),
                ),
                configSnapshots = historicalConfigSnapshots(worker, options),
            )
        },
    )

    /** Each saved configuration snapshot ("v1", "v2", ...) with credential values removed. */
    private fun historicalConfigSnapshots(
        worker: WorkerInstance,
        options: WorkflowExportOptions,
    ): Map<String, WorkerConfig> = worker.configSnapshots.mapValues { (version, config) ->
        val number = version.removePrefix("v").toIntOrNull()
            ?.takeIf { it > 0 }
            ?: error(
                "Invalid saved version '$version' for '${worker.effectiveDisplayName}'.",
            )
        // The key has already been parsed: "v3" and a bare "3" both give 3, while "v0", "v-1" or
        // "latest" throw before reaching here. The number selects the runtime id whose registered
        // schema names that snapshot's key fields.
        val runtimeId = WorkerVersionKey.runtimeId(worker.workerPluginId, number)
        // Every snapshot is stripped as for a project handover, so its key fields are removed. The
        // credential, warning and error lists are fresh and then discarded, so only the stripped
        // config remains. With neither a registered nor a fallback schema, error() throws and the
        // whole map fails.
        stripCredentials(
            config = config,
            schema = registry.find(runtimeId)?.schema
                ?: options.schemaFallback(worker.workerPluginId, number)
                ?: error(
                    "Cannot identify credential fields in saved configuration " +
                        "'${worker.effectiveDisplayName}' $version. Install its version before exporting.",
                ),
            workerId = worker.id,
            displayName = worker.effectiveDisplayName,
            packageMode = PackageMode.PROJECT_PACKAGE,
            handover = true,
            exportOptions = options.copy(handover = true),
            requiredCredentials = mutableListOf(),
            warnings = mutableListOf(),
            errors = mutableListOf(),
        )
    }

    /**
     * Packages the workflow for the given [packageMode], first validating its graph.
     * [sourceDir] is the project folder, used to relativize author-machine file paths
     * and to resolve relative ones.
     */
    fun exportPackage(
        workflow: Workflow,
        packageMode: PackageMode,
        sourceDir: File?,
        options: WorkflowExportOptions,
    ): WorkflowExportResult {
        // These accumulators let the export keep going after a problem, so the result can report
        // all of them together.
        val warnings = mutableListOf<String>()
        // Errors are only recorded here. The remaining steps still run and still build a portable
        // workflow, which the result returns beside them.
        val errors = mutableListOf<String>()
        // Filled by stripCredentials for each worker and shipped as the workflow's
        // requiredCredentials list.
        val requiredCredentials = mutableListOf<PortableRequiredCredential>()
        // The copy plan. Each entry pairs a source path on this machine with its path inside the
        // archive, and the list becomes the result's samplePlan.
        val copiedFiles = mutableListOf<ExportFileEntry>()
        // Each path the workflow references and the portable path it maps to. A path used
        // by several bindings copies its file once.
        val pinnedPaths = mutableMapOf<String, String>()
        // Labels of references the importer must supply by hand. They are de-duplicated at the end
        // and returned as filesToChoose.
        val missingRefs = mutableListOf<String>()
        // Parameters that looked like credentials but were kept by option, returned as
        // keptCredentialLookingValues.
        val sanitizedParameters = mutableListOf<String>()
        // The context holds these same mutable lists by reference, so additions made in
        // toPortablePath and the pin helpers show up in the result.
        val context = ExportContext(packageMode, options, sourceDir, pinnedPaths, copiedFiles, warnings, errors, missingRefs)

        // The graph is validated before anything is packaged.
        if (workflow.workers.isEmpty() && workflow.controls.none { it is WorkflowControl.Route }) {
            // A workflow with nothing but Joins, or with nothing at all, has nothing to run, and
            // basic validation is skipped in that case.
            errors += "The workflow has no workers or Route to export."
        } else {
            // validateBasic yields a Result, and only its failure message is recorded.
            workflow.validateBasic().onFailure { failure ->
                errors += "The workflow cannot be exported because its graph is invalid: ${failure.message}"
            }
        }
        // Flow analysis runs only when the workflow uses controls, control edges or exclusive
        // input groups.
        if (workflow.controls.isNotEmpty() || workflow.controlConnections.isNotEmpty() ||
            workflow.exclusiveInputGroups.isNotEmpty()
        ) {
            // An invalid plan adds a single error that lists every issue as "code: message",
            // joined by semicolons.
            ControlFlowAnalyzer().analyze(workflow).takeUnless { it.isValid }?.let { plan ->
                errors += "The workflow cannot be exported because its flow controls are invalid: " +
                    plan.issues.joinToString("; ") { it.describeFlowError() }
            }
        }

        // Portable ids: handover keeps the original ids, other packages number them.
        val workerLocal = workflow.workers.mapIndexed { index, worker ->
            worker.id to if (options.handover) worker.id else "w${index + 1}"
        }.toMap()
        // Example: controls [route A, join B] become "c1" and "c2" in list order, unless handover
        // keeps A and B.
        val controlLocal = workflow.controls.mapIndexed { index, control ->
            control.id to if (options.handover) control.id else "c${index + 1}"
        }.toMap()
        // Path numbering restarts for each Route, so two Routes can both have a "p1". Keying by
        // the (route id, path id) pair keeps them apart.
        val pathLocal = workflow.controls.filterIsInstance<WorkflowControl.Route>().flatMap { route ->
            route.paths.mapIndexed { index, path ->
                (route.id to path.id) to if (options.handover) path.id else "p${index + 1}"
            }
        }.toMap()

        // Key values are stripped for packages and when local credentials are cleared.
        val strictCredentialScan = packageMode == PackageMode.MARKETPLACE_PACKAGE ||
            packageMode == PackageMode.PROJECT_PACKAGE || options.clearLocalCredentials

        // strictCredentialScan is passed to stripCredentials as its handover flag. As a result,
        // only a local template exported without clearing credentials keeps key values, and it
        // gets a warning for them.
        val workers = workflow.workers.map { worker ->
            val localId = workerLocal.getValue(worker.id)
            // A missing pinned version is an error in both package modes and only a warning for a
            // local template.
            if (worker.workerVersion == null && packageMode == PackageMode.MARKETPLACE_PACKAGE) {
                errors += "Worker '${worker.effectiveDisplayName}' has no pinned version; " +
                    "marketplace packages require exact versions."
            } else if (worker.workerVersion == null && packageMode == PackageMode.PROJECT_PACKAGE) {
                errors += "Worker '${worker.effectiveDisplayName}' has no pinned version; " +
                    "a project package must pin every worker version."
            } else if (worker.workerVersion == null) {
                warnings += "Worker '${worker.effectiveDisplayName}' has no pinned version; " +
                    "the template will use the version installed at apply time."
            }
            // Only a project package falls back to the schema supplied by the options.
            val schema = registry.find(worker.workerTypeId)?.schema
                ?: worker.workerVersion?.let { options.schemaFallback(worker.workerPluginId, it) }
                    .takeIf { packageMode == PackageMode.PROJECT_PACKAGE }
            // Without a schema, key fields cannot be told apart from other fields, so a project
            // package refuses the worker instead of guessing by name.
            if (schema == null && packageMode == PackageMode.PROJECT_PACKAGE) {
                // The fallback reports why the schema could not be built. The exact text "not in
                // your library" selects the install message. Any other text appears in parentheses
                // in the build message, and null gives the build message without it.
                val problem = worker.workerVersion?.let { options.schemaFallbackProblem(worker.workerPluginId, it) }
                errors += (
                    if (problem == "not in your library") {
                        "'${worker.effectiveDisplayName}' is not in your library, so Lumora " +
                            "cannot tell which of its values are keys. Install it, or remove " +
                            "it from the workflow, then export again."
                    } else {
                        "'${worker.effectiveDisplayName}' v${worker.workerVersion ?: "?"} " +
                            "is not loaded and Lumora cannot verify its parameters from its " +
                            "source${problem?.let { " ($it)" } ?: ""}, so it cannot tell " +
                            "which values are keys. Build the worker (or fix why it does " +
                            "not load), then export again."
                    }
                    )
            } else if (schema == null && strictCredentialScan) {
                // In a marketplace package, or in a template with credentials cleared, a missing
                // schema leaves only the name heuristic below.
                warnings += "Schema unavailable for '${worker.effectiveDisplayName}' — credential stripping used the name heuristic only."
            }
            // Arguments are positional. strictCredentialScan fills the handover parameter, and
            // sanitizedParameters collects suspicious values that were kept.
            val strippedConfig = stripCredentials(
                worker.config, schema, localId, worker.effectiveDisplayName,
                packageMode, strictCredentialScan, options, requiredCredentials, warnings, errors, sanitizedParameters,
            )
            // Saved configuration snapshots ship only for handover.
            val configSnapshots = if (options.handover) {
                // historicalConfigSnapshots throws on a bad version key or a missing schema. Its
                // message becomes an export error, and the worker ships without snapshots.
                runCatching { historicalConfigSnapshots(worker, options) }.getOrElse { failure ->
                    errors += failure.message ?: "Could not export saved worker configurations."
                    emptyMap()
                }
            } else {
                // Packages other than handover never carry saved snapshots.
                emptyMap()
            }
            // pluginId carries the plugin id; ref carries the instance's portable id.
            PortableWorkflowWorker(
                ref = localId,
                pluginId = worker.workerPluginId,
                version = worker.workerVersion,
                schemaHash = worker.schemaHash,
                displayName = worker.displayName,
                config = strippedConfig,
                configSnapshots = configSnapshots,
            )
        }

        // toWorker holds the source worker's portable id and toTarget the destination's. A
        // connection survives only when both workers are in the workflow's worker list.
        val connections = workflow.connections.mapNotNull { connection ->
            val toWorker = workerLocal[connection.fromWorkerId]
            val toTarget = workerLocal[connection.toWorkerId]
            if (toWorker != null && toTarget != null) {
                // Port ids are copied unchanged; only worker ids are mapped.
                PortableWorkflowConnection(toWorker, connection.fromOutputPortId, toTarget, connection.toInputPortId)
            } else {
                warnings += "Dropped a connection referencing a worker outside the graph " +
                    "(${connection.fromWorkerId} -> ${connection.toWorkerId})."
                // Returning null from mapNotNull removes the connection from the package.
                null
            }
        }

        // A binding whose worker is unknown is dropped with a warning. The rest go through
        // toPortableInputBinding, which may also drop them.
        val inputBindings = workflow.inputBindings.mapNotNull { w ->
            val workerLocalId = workerLocal[w.workerId]
            if (workerLocalId == null) {
                warnings += "Dropped an input binding for unknown worker ${w.workerId}."
                return@mapNotNull null
            }
            // The display name makes warnings readable. The portable id is used when the worker
            // cannot be found.
            val workerName = workflow.workers.firstOrNull { it.id == w.workerId }?.effectiveDisplayName ?: workerLocalId
            // The first label names the binding in warnings. The second, "worker · port", is what
            // filesToChoose lists when a file has to be supplied.
            val binding = toPortableInputBinding(
                w.binding, context, workerLocal, "input '${w.inputPortId}' of '$workerName'", "$workerName · ${w.inputPortId}",
            ) ?: return@mapNotNull null
            // A null portable binding has already returned above, so this binding always has a
            // mapped worker and content.
            PortableWorkflowInputBinding(workerLocalId, w.inputPortId, binding)
        }

        // Controls are mapped in list order. A skipped Route or Join still has an entry in
        // controlLocal, so edges that name it still map.
        val controls = workflow.controls.mapNotNull { control ->
            when (control) {
                is WorkflowControl.Route -> {
                    // getValue cannot fail here, because controlLocal was built from this same
                    // control list.
                    val routeId = controlLocal.getValue(control.id)
                    // A matchingJoinId that is absent from the workflow's controls maps to null.
                    val matchingJoinId = controlLocal[control.matchingJoinId]
                    if (matchingJoinId == null) {
                        errors += "Route '${control.name}' references a missing Join."
                        return@mapNotNull null
                    }
                    // A null decision source means an error was already recorded, so the Route is
                    // skipped.
                    val decisionSource = toPortableDecisionSource(
                        route = control,
                        source = control.decisionSource,
                        packageMode = packageMode,
                        options = options,
                        context = context,
                        workerLocal = workerLocal,
                        errors = errors,
                    ) ?: return@mapNotNull null
                    // Path terminals and predicate enums are carried by constant name. Enum
                    // valueOf throws if the portable enum lacks that name.
                    PortableWorkflowControl.Route(
                        ref = routeId,
                        name = control.name,
                        decisionSource = decisionSource,
                        paths = control.paths.map { path ->
                            PortableRoutePath(
                                ref = pathLocal.getValue(control.id to path.id),
                                label = path.label,
                                predicate = path.predicate?.toPortablePredicateGroup(),
                                terminal = PortableRoutePathTerminal.valueOf(path.terminal.name),
                            )
                        },
                        matchingJoin = matchingJoinId,
                        evaluatorVersion = control.evaluatorVersion,
                    )
                }
                is WorkflowControl.Join -> {
                    // A Join needs its Route mapped, just as a Route needs its Join.
                    val routeId = controlLocal[control.routeId]
                    if (routeId == null) {
                        errors += "Join '${control.name}' references a missing Route."
                        return@mapNotNull null
                    }
                    // The Join keeps only its name and the portable id of its Route.
                    PortableWorkflowControl.Join(controlLocal.getValue(control.id), control.name, routeId)
                }
            }
        }
        // Control edges keep their original id; only their endpoints are mapped.
        val controlConnections = workflow.controlConnections.mapNotNull { connection ->
            val from = when (val reference = connection.from) {
                is ControlOutputRef.RoutePathOutput -> {
                    // A Route path output needs both the Route and that Route's own path to be
                    // known.
                    val routeId = controlLocal[reference.routeId]
                    val pathId = pathLocal[reference.routeId to reference.pathId]
                    if (routeId == null || pathId == null) {
                        errors += "A control edge references a missing Route path."
                        return@mapNotNull null
                    }
                    PortableControlOutputRef.RoutePathOutput(routeId, pathId)
                }
                is ControlOutputRef.JoinOutput -> {
                    val joinId = controlLocal[reference.joinId]
                    if (joinId == null) {
                        errors += "A control edge references a missing Join."
                        return@mapNotNull null
                    }
                    PortableControlOutputRef.JoinOutput(joinId)
                }
            }
            // A worker target maps through workerLocal and a control target through controlLocal.
            // A miss in either drops the edge with a single error.
            val to = when (val reference = connection.to) {
                is WorkflowNodeRef.Worker -> workerLocal[reference.workerId]?.let(PortableWorkflowNodeRef::Worker)
                is WorkflowNodeRef.Control -> controlLocal[reference.controlId]?.let(PortableWorkflowNodeRef::Control)
            } ?: run {
                errors += "A control edge references a missing target."
                return@mapNotNull null
            }
            PortableControlConnection(connection.id, from, to)
        }
        // A group survives only if its Route, its Join, its target worker and every source worker
        // all map.
        val exclusiveInputGroups = workflow.exclusiveInputGroups.mapNotNull { group ->
            val routeId = controlLocal[group.routeId]
            val joinId = controlLocal[group.joinId]
            val targetWorkerId = workerLocal[group.targetWorkerId]
            // Unknown sources are filtered out here, so the size comparison below detects them.
            val sourceRefs = group.sources.mapNotNull { source ->
                workerLocal[source.workerId]?.let { sourceWorkerId ->
                    PortableOutputPortRef(sourceWorkerId, source.outputPortId)
                }
            }
            // Example: three sources with one unknown give sourceRefs of size 2, which is not 3,
            // so the group is dropped.
            if (routeId == null || joinId == null || targetWorkerId == null || sourceRefs.size != group.sources.size) {
                errors += "An exclusive input group references a missing Route, Join, or worker."
                return@mapNotNull null
            }
            PortableExclusiveInputGroup(
                group.id, routeId, joinId, targetWorkerId, group.targetInputPortId, sourceRefs,
            )
        }

        // Canvas items tied to a run (runId set) are dropped for workers, controls and static
        // items. Every other kind follows its own rule below.
        val canvasItems = workflow.canvasItems.mapNotNull { item ->
            when (item.kind) {
                CanvasItemKind.WORKER -> {
                    // A worker card whose worker is not in the workflow maps to null and is
                    // dropped without a warning.
                    val workerLocalId = item.workerId?.let(workerLocal::get)
                    if (item.runId != null || workerLocalId == null) {
                        null
                    } else {
                        PortableCanvasItem(
                            kind = PortableCanvasItemKind.WORKER,
                            worker = workerLocalId,
                            title = item.title,
                            x = item.position.x,
                            y = item.position.y,
                        )
                    }
                }
                CanvasItemKind.CONTROL -> {
                    // Control cards follow the same rule through controlLocal.
                    val localControlId = item.controlId?.let(controlLocal::get)
                    if (item.runId != null || localControlId == null) {
                        null
                    } else {
                        PortableCanvasItem(
                            kind = PortableCanvasItemKind.CONTROL,
                            title = item.title,
                            x = item.position.x,
                            y = item.position.y,
                            control = localControlId,
                        )
                    }
                }
                // Static file and folder items keep their position and title. Their path goes
                // through toPortablePath, which can drop it.
                CanvasItemKind.STATIC_FILE, CanvasItemKind.STATIC_FOLDER -> {
                    if (item.runId != null) {
                        null
                    } else {
                        val path = item.path
                        // A static item without a path has nothing to carry and is dropped without
                        // a warning.
                        if (path.isNullOrBlank()) {
                            null
                        } else {
                            val folder = item.kind == CanvasItemKind.STATIC_FOLDER
                            // The title, when set, names the item in warnings; otherwise the raw
                            // path does.
                            val reference = item.title ?: path
                            // Passing null as the missing-reference label keeps a dropped static
                            // item out of filesToChoose.
                            val portablePath = toPortablePath(
                                path,
                                folder,
                                context,
                                "static canvas item '$reference'",
                                null,
                            )
                            if (portablePath == null) {
                                null
                            } else {
                                PortableCanvasItem(
                                    kind = if (folder) {
                                        PortableCanvasItemKind.STATIC_FOLDER
                                    } else {
                                        PortableCanvasItemKind.STATIC_FILE
                                    },
                                    path = portablePath,
                                    title = item.title,
                                    x = item.position.x,
                                    y = item.position.y,
                                )
                            }
                        }
                    }
                }
                // Output artifact items are dropped without a warning in every mode.
                CanvasItemKind.OUTPUT_ARTIFACT -> null
                CanvasItemKind.TRIGGER -> {
                    // This message does not match DROPPED_FILE_PATTERN, so it is never merged into
                    // a summary.
                    warnings += "Dropped a trigger canvas item ('${item.title ?: item.id}') " +
                        "— triggers don't export in workflow format v1."
                    null
                }
                // Handling of pinned-artifact items depends on the mode. Marketplace drops them, a
                // project package keeps only those matching an exported pin, and a template keeps
                // them as they are.
                CanvasItemKind.PINNED_ARTIFACT -> when (packageMode) {
                    PackageMode.MARKETPLACE_PACKAGE -> {
                        warnings += "Dropped pinned-artifact canvas item ('${item.title ?: item.id}') " +
                            "— pins don't ship in marketplace packages."
                        null
                    }
                    // Only a pin whose run history is exported travels.
                    PackageMode.PROJECT_PACKAGE -> {
                        // An item matches a handover pin when both resolve to the same canonical
                        // file, with the pin's path taken relative to sourceDir.
                        val artifact = options.handoverPins.firstOrNull { artifact ->
                            item.path?.let {
                                // An item without a path never matches.
                                File(it).canonicalFile == File(sourceDir, artifact.path).canonicalFile
                            } == true
                        }
                        if (artifact == null) {
                            warnings += "Pinned output '${item.title ?: item.id}' was dropped from the canvas: " +
                                "its run history is not included."
                            null
                        } else {
                            // The item takes the pin's package path and the pin's run, worker and
                            // port ids rather than its own.
                            PortableCanvasItem(
                                kind = PortableCanvasItemKind.PINNED_ARTIFACT,
                                path = artifact.path,
                                title = item.title,
                                x = item.position.x,
                                y = item.position.y,
                                pinnedRunId = artifact.runId,
                                pinnedWorkerId = artifact.workerId,
                                pinnedOutputPortId = artifact.outputPortId,
                            )
                        }
                    }
                    // A template keeps the item's own path and ids unchanged, including its
                    // original worker id.
                    PackageMode.LOCAL_TEMPLATE -> PortableCanvasItem(
                        kind = PortableCanvasItemKind.PINNED_ARTIFACT,
                        path = item.path,
                        title = item.title,
                        x = item.position.x,
                        y = item.position.y,
                        pinnedRunId = item.runId,
                        pinnedWorkerId = item.workerId,
                        pinnedOutputPortId = item.outputPortId,
                    )
                }
                else -> null
            }
        }

        // A start on a missing worker or control falls back to the workflow start, with a warning.
        val runStart = when (val start = workflow.runStart) {
            is RunStart.WorkflowStart -> PortableRunStart.WorkflowStart
            is RunStart.WorkerStart -> workerLocal[start.workerId]
                ?.let(PortableRunStart::WorkerStart)
                ?: run {
                    warnings += "Run start referenced a missing worker; exported as workflow start."
                    PortableRunStart.WorkflowStart
                }
            is RunStart.ControlStart -> controlLocal[start.controlId]
                ?.let(PortableRunStart::ControlStart)
                ?: run {
                    warnings += "Run start referenced a missing Route; exported as workflow start."
                    PortableRunStart.WorkflowStart
                }
        }
        // A primary output on an unknown worker is dropped instead of failing the export.
        val primaryOutput = workflow.primaryOutput?.let { designation ->
            workerLocal[designation.workerId]?.let { localId ->
                PortablePrimaryOutput(localId, designation.outputPortId)
            } ?: run {
                warnings += "Primary output referenced a missing worker; exported without a designation."
                null
            }
        }

        // minAppVersion is resolved from the assembled workflow, so it is based on the package as
        // built.
        val packageWorkflow = PortableWorkflow(
            name = workflow.name,
            description = workflow.description,
            workers = workers,
            connections = connections,
            inputBindings = inputBindings,
            canvasItems = canvasItems,
            canvas = PortableCanvas(workflow.canvasZoom, workflow.canvasCameraCenter),
            runStart = runStart,
            primaryOutput = primaryOutput,
            requiredCredentials = requiredCredentials.toList(),
            controls = controls,
            controlConnections = controlConnections,
            exclusiveInputGroups = exclusiveInputGroups,
            pinnedArtifacts = options.handoverPins,
        ).let { it.copy(minAppVersion = resolveRequiredAppVersion(it)) }
        // Warnings are de-duplicated before collapsing, so a file warned about twice counts
        // once in a summary.
        return WorkflowExportResult(
            portable = packageWorkflow,
            samplePlan = copiedFiles.toList(),
            warnings = warnings.distinct().collapseDroppedFiles(),
            errors = errors.toList(),
            filesToChoose = missingRefs.distinct(),
            keptCredentialLookingValues = sanitizedParameters.toList(),
        )
    }

    /**
     * More than three dropped-file warnings that share a source and a reason become one
     * warning naming the first three files and counting the rest.
     */
    private fun List<String>.collapseDroppedFiles(): List<String> {
        // Each warning is parsed into (file name, source, reason) and grouped by source and
        // reason. Only groups larger than three are kept.
        val groups = mapNotNull { warning ->
            DROPPED_FILE_PATTERN.matchEntire(warning)
                ?.let { match -> Triple(match.groupValues[1], match.groupValues[2], match.groupValues[3]) }
        }.groupBy { it.second to it.third }.filterValues { it.size > 3 }
        // With no such group, the list is returned unchanged.
        if (groups.isEmpty()) return this
        // Records which groups have already been written, so each group collapses into one line at
        // the position of its first warning.
        val emitted = HashSet<Pair<String, String>>()
        return buildList {
            for (warning in this@collapseDroppedFiles) {
                val match = DROPPED_FILE_PATTERN.matchEntire(warning)
                // Warnings that are not dropped-file messages pass through in their original
                // order.
                if (match == null) {
                    add(warning)
                    continue
                }
                val group = match.groupValues[2] to match.groupValues[3]
                val members = groups[group]
                when {
                    // A dropped-file warning in a group of three or fewer stays as it is.
                    members == null -> add(warning)
                    // add returns true only the first time, which writes the summary. Later
                    // members reach the else branch and are skipped.
                    emitted.add(group) -> {
                        val names = members.map { it.first }
                        // Example: five files 'a' to 'e' give "Dropped 5 files from X ('a', 'b',
                        // 'c' and 2 more): " followed by the reason.
                        val shown = names.take(COLLAPSED_NAME_SAMPLE).joinToString { "'$it'" }
                        // The singular reason is made plural. "the file is missing on this
                        // computer." becomes "the files are missing on this computer.", and "it is
                        // a run output" becomes "they are run outputs".
                        val reason = group.second
                            .replace("it is a run output", "they are run outputs")
                            .replace("it is ", "they are ")
                            .replace("the file is", "the files are")
                        add(
                            "Dropped ${names.size} files from ${group.first} ($shown and " +
                                "${names.size - COLLAPSED_NAME_SAMPLE} more): " +
                                reason,
                        )
                    }
                    else -> Unit
                }
            }
        }
    }

    /** Maps an authoring predicate to its portable form, enums by name. */
    private fun PredicateGroup.toPortablePredicateGroup(): PortablePredicateGroup =
        PortablePredicateGroup(
            combinator = PortablePredicateCombinator.valueOf(combinator.name),
            clauses = clauses.map { clause ->
                PortablePredicateClause(
                    ref = clause.id,
                    operand = when (val operand = clause.operand) {
                        is PredicateOperand.ArtifactFact -> PortablePredicateOperand.ArtifactFact(
                            fact = PortableArtifactFactKind.valueOf(operand.fact.name),
                        )
                        is PredicateOperand.ContractField -> PortablePredicateOperand.ContractField(
                            contractId = operand.contractId,
                            contractVersion = operand.contractVersion,
                            schemaHash = operand.schemaHash,
                            jsonPointer = operand.jsonPointer,
                            valueType = PortablePredicateValueType.valueOf(operand.valueType.name),
                        )
                    },
                    operator = PortablePredicateOperator.valueOf(clause.operator.name),
                    expected = clause.expected?.let(::toPortableLiteral),
                    textOptions = clause.textOptions?.let {
                        // Only the match-case flag is carried over.
                        PortableTextComparisonOptions(matchCase = it.matchCase)
                    },
                )
            },
        )

    /**
     * Each literal kind maps one to one. A decimal travels as its canonical text, and dates travel
     * as their ISO text fields.
     */
    private fun toPortableLiteral(literal: PredicateLiteral): PortablePredicateLiteral =
        when (literal) {
            is PredicateLiteral.Text -> PortablePredicateLiteral.Text(literal.value)
            is PredicateLiteral.Decimal -> PortablePredicateLiteral.Decimal(literal.canonical)
            is PredicateLiteral.BooleanValue -> PortablePredicateLiteral.BooleanValue(literal.value)
            is PredicateLiteral.DateValue -> PortablePredicateLiteral.DateValue(literal.isoDate)
            is PredicateLiteral.DateTime -> PortablePredicateLiteral.DateTime(literal.iso8601)
        }

    /** A Route's decision source in the package vocabulary. */
    private fun toPortableDecisionSource(
        route: WorkflowControl.Route,
        source: RouteDecisionSource,
        packageMode: PackageMode,
        options: WorkflowExportOptions,
        context: ExportContext,
        workerLocal: Map<String, String>,
        errors: MutableList<String>,
    ): PortableRouteDecisionSource? = when (source) {
        is RouteDecisionSource.WorkerOutput -> {
            // A decision taken from a worker's output needs that worker to be in the workflow.
            val worker = workerLocal[source.ref.workerId]
            if (worker == null) {
                errors += "Route '${route.name}' references a missing source worker."
                null
            } else {
                PortableRouteDecisionSource.WorkerOutput(
                    PortableOutputPortRef(worker = worker, outputPortId = source.ref.outputPortId),
                )
            }
        }
        // Templates keep a pin; marketplace packages refuse it; a project package keeps a
        // pin with exported history and otherwise copies the pinned file.
        is RouteDecisionSource.PinnedArtifact -> when (packageMode) {
            // Marketplace packages reject the pin outright.
            PackageMode.MARKETPLACE_PACKAGE -> {
                errors += "Route '${route.name}' uses a project-scoped pin; choose a project sample " +
                    "before publishing."
                null
            }
            PackageMode.PROJECT_PACKAGE -> {
                // A pin whose run history is exported keeps its pin form.
                val historical = options.handoverPins.any { it.toRef() == source.ref }
                if (!historical) {
                    // Without includeInputFiles, the pinned file is never copied, so a pin without
                    // history has nothing to point at.
                    val pinned = if (options.includeInputFiles) resolvePinnedArtifact(source.ref, context) else null
                    if (pinned == null) {
                        errors += "Route '${route.name}' decides on a pinned output; include " +
                            "input files or rebind it to a project file before exporting."
                        null
                    } else {
                        // The copied pin becomes a project path. The Boolean from
                        // resolvePinnedArtifact selects folder or file.
                        PortableRouteDecisionSource.ProjectPath(
                            pinned.first,
                            if (pinned.second) ArtifactKind.FOLDER else ArtifactKind.FILE,
                        )
                    }
                } else PortableRouteDecisionSource.PinnedArtifact(source.ref)
            }
            // A template keeps the pin reference as it is.
            PackageMode.LOCAL_TEMPLATE -> PortableRouteDecisionSource.PinnedArtifact(source.ref)
        }
        is RouteDecisionSource.ProjectPath -> {
            // The same label serves as owner and as missing-reference label, so a project package
            // lists a dropped source in filesToChoose.
            val path = toPortablePath(
                source.projectRelativePath,
                source.kind == ArtifactKind.FOLDER,
                context,
                "Route '${route.name}' decision source",
                "Route '${route.name}' decision source",
            )
            // Project packages and local templates add an error here, since the Route's Join and
            // edges still refer to it. In a marketplace package the path mapping has already
            // recorded an error.
            if (path == null) {
                if (packageMode != PackageMode.MARKETPLACE_PACKAGE) {
                    errors += "Route '${route.name}' decides on a file outside the project; " +
                        "include outside files or move it into the project before exporting."
                }
                null
            } else {
                // The declared artifact kind is kept alongside the mapped path.
                PortableRouteDecisionSource.ProjectPath(path, source.kind)
            }
        }
    }

    /**
     * Returns null when the whole binding should be dropped. An empty but non-null binding can
     * still ship.
     */
    private fun toPortableInputBinding(
        binding: InputBinding,
        context: ExportContext,
        workerLocal: Map<String, String>,
        owner: String,
        missingRef: String,
    ): PortableInputBinding? {
        val packageMode = context.packageMode
        val warnings = context.warnings
        val errors = context.errors
        // Worker-output refs to unknown workers are dropped one at a time with a warning, keeping
        // the rest.
        fun mappedRefs(refs: List<OutputPortRef>): List<PortableOutputPortRef> =
            refs.mapNotNull { ref ->
                workerLocal[ref.workerId]?.let { PortableOutputPortRef(it, ref.outputPortId) }
                    ?: run {
                        warnings += "Dropped a worker-output ref to a worker outside the graph in $owner."
                        null
                    }
            }

        // Pins may leave the machine in any package but a marketplace one.
        fun canShipPins(count: Int): Boolean =
            count == 0 || packageMode != PackageMode.MARKETPLACE_PACKAGE || run {
                // Records the error before returning false, so callers only need to drop the
                // binding.
                errors += "Pinned artifacts in $owner can't ship in a marketplace package " +
                    "— replace them with sample files."
                false
            }
        return when (binding) {
            is InputBinding.UserFiles -> {
                // The result is null only when every listed path was dropped. A binding that had
                // no paths stays an empty UserFiles.
                val paths = binding.paths.toPortablePaths(context, owner, missingRef)
                if (paths.isEmpty() && binding.paths.isNotEmpty()) null
                else PortableInputBinding.UserFiles(paths)
            }
            is InputBinding.UserFolders -> {
                // Folder bindings follow the same rule, with folders=true passed through for the
                // kind checks in toPortablePath.
                val paths = binding.paths.toPortablePaths(context, owner, missingRef, folders = true)
                if (paths.isEmpty() && binding.paths.isNotEmpty()) null
                else PortableInputBinding.UserFolders(paths)
            }
            is InputBinding.WorkerOutputs -> PortableInputBinding.WorkerOutputs(mappedRefs(binding.refs))
            // In a project package, pins that all have exported run history ship as they
            // are; otherwise the other pins are copied as files beside the historical ones.
            is InputBinding.PinnedArtifacts -> when (packageMode) {
                // all is true for an empty ref list, so an empty pin binding ships unchanged.
                PackageMode.PROJECT_PACKAGE -> if (binding.refs.all { ref ->
                        context.exportOptions.handoverPins.any { it.toRef() == ref }
                    }
                ) {
                    PortableInputBinding.PinnedArtifacts(binding.refs)
                } else {
                    // Pins are split into those with exported history and the rest.
                    // splitPinnedArtifacts copies the rest as files or folders, or drops them.
                    val historical = binding.refs.filter { ref ->
                        context.exportOptions.handoverPins.any { it.toRef() == ref }
                    }
                    val attached = binding.refs - historical.toSet()
                    val (files, folders) = splitPinnedArtifacts(context, warnings, owner, missingRef, attached)
                    when {
                        // Example: refs [h, x], with h historical and x copied to a file, give
                        // Mixed(userFiles=[x's path], pinnedArtifacts=[h]).
                        historical.isNotEmpty() -> PortableInputBinding.Mixed(
                            userFiles = files,
                            userFolders = folders,
                            pinnedArtifacts = historical,
                        )
                        // Nothing survived, so the binding is dropped. splitPinnedArtifacts has
                        // already warned for each pin.
                        files.isEmpty() && folders.isEmpty() -> null
                        folders.isEmpty() -> PortableInputBinding.UserFiles(files)
                        files.isEmpty() -> PortableInputBinding.UserFolders(folders)
                        else -> PortableInputBinding.Mixed(files, folders)
                    }
                }
                // In a marketplace package any pin is an error. canShipPins passes only an empty
                // list, which ships as an empty pin binding.
                PackageMode.MARKETPLACE_PACKAGE -> {
                    if (!canShipPins(binding.refs.size)) null
                    else PortableInputBinding.PinnedArtifacts(binding.refs)
                }
                // A template keeps its pin bindings verbatim.
                PackageMode.LOCAL_TEMPLATE ->
                    PortableInputBinding.PinnedArtifacts(binding.refs)
            }
            is InputBinding.Mixed -> {
                // A project package converts pins without history into copied paths and appends
                // them to the binding's existing file and folder lists.
                if (packageMode == PackageMode.PROJECT_PACKAGE) {
                    val historical = binding.pinnedArtifacts.filter { ref ->
                        context.exportOptions.handoverPins.any { it.toRef() == ref }
                    }
                    val attached = binding.pinnedArtifacts - historical.toSet()
                    val (files, folders) = splitPinnedArtifacts(context, warnings, owner, missingRef, attached)
                    PortableInputBinding.Mixed(
                        userFiles = binding.userFiles.toPortablePaths(context, owner, missingRef) + files,
                        userFolders = binding.userFolders.toPortablePaths(context, owner, missingRef, folders = true) + folders,
                        workerOutputs = mappedRefs(binding.workerOutputs),
                        pinnedArtifacts = historical,
                    ).takeIf {
                        // The Mixed binding is dropped when all four of its lists end up empty.
                        it.userFiles.isNotEmpty() || it.userFolders.isNotEmpty() ||
                            it.workerOutputs.isNotEmpty() || it.pinnedArtifacts.isNotEmpty()
                    }
                } else {
                    // Other modes keep pins as refs. The exception is a marketplace package that
                    // has any pins, which drops the binding with an error.
                    if (!canShipPins(binding.pinnedArtifacts.size)) null
                    else PortableInputBinding.Mixed(
                        userFiles = binding.userFiles.toPortablePaths(context, owner, missingRef),
                        userFolders = binding.userFolders.toPortablePaths(context, owner, missingRef, folders = true),
                        workerOutputs = mappedRefs(binding.workerOutputs),
                        pinnedArtifacts = binding.pinnedArtifacts,
                    )
                }
            }
        }
    }

    /**
     * Copies the file a pin refers to into the package once, returning its portable path
     * and whether it is a folder, or null when the file is gone.
     */
    private fun resolvePinnedArtifact(ref: PinnedArtifactRef, context: ExportContext): Pair<String, Boolean>? {
        // A pin the options cannot resolve, or whose file no longer exists, gives null.
        val found = context.exportOptions.resolvePinnedFile(ref)?.takeIf { it.exists() } ?: return null
        val file = found.canonicalFile
        val folder = file.isDirectory
        // The "pin:" prefix keeps pin entries apart from the canonical-path keys that
        // toPortablePath stores in the same map.
        val key = "pin:${file.path}"
        val existing = context.pinnedPaths[key]
        // A file pinned twice is copied once, and both references share its portable path.
        if (existing != null) return existing to folder
        val slug = context.exportOptions.packageWorkflowSlug
        // The archive name avoids every path already planned, compared case-insensitively under
        // files/_pins/<slug>.
        val archive = uniqueFileName(
            file.name,
            context.copiedFiles.mapTo(mutableSetOf(), ExportFileEntry::archivePath),
            "files/_pins/$slug",
        )
        // The archive path and the import path differ. Inside the package the file is at
        // files/_pins/<slug>/name, and the importer sees imports/<import folder>/pins/<slug>/name.
        context.copiedFiles += ExportFileEntry(file.path, "files/_pins/$slug/$archive", folder)
        val portable = "imports/${context.exportOptions.importFolderSlug}/pins/$slug/$archive"
        context.pinnedPaths[key] = portable
        return portable to folder
    }

    /** Copies pinned outputs as files and folders, reporting those that cannot be copied. */
    private fun splitPinnedArtifacts(
        context: ExportContext,
        warnings: MutableList<String>,
        owner: String,
        missingRef: String,
        pins: List<PinnedArtifactRef>,
    ): Pair<List<String>, List<String>> {
        // Resolved pins are sorted into file or folder paths using the flag from
        // resolvePinnedArtifact.
        val files = mutableListOf<String>()
        val folders = mutableListOf<String>()
        for (ref in pins) {
            // Pins are copied only when includeInputFiles is set; otherwise every pin here is
            // dropped.
            val resolved = context.takeIf { it.exportOptions.includeInputFiles }?.let { resolvePinnedArtifact(ref, it) }
            if (resolved == null) {
                // The warning ends differently depending on whether copying was allowed. In both
                // cases the binding's label is added to the files to choose.
                warnings += "A pinned output in $owner was dropped: runs are not exported" +
                    (if (context.exportOptions.includeInputFiles) " and the pinned file is gone." else
                        ". Include input files to copy it.")
                context.missingRefs += missingRef
                continue
            }
            if (resolved.second) folders += resolved.first else files += resolved.first
        }
        return files to folders
    }

    /**
     * Maps author-machine paths to end-user reference paths. [folders] keeps a folder
     * binding a folder.
     */
    private fun List<String>.toPortablePaths(
        context: ExportContext,
        owner: String,
        missingRef: String,
        folders: Boolean = false,
    ): List<String> = mapNotNull { path -> toPortablePath(path, folders, context, owner, missingRef) }

    /**
     * Maps one author-machine path to the path the package uses, or to null when the path is
     * dropped. Behaviour depends on the mode. A template only relativizes, and a marketplace
     * package copies a sample or records an error. A project package keeps project-relative paths
     * and copies other files when allowed.
     */
    private fun toPortablePath(
        path: String,
        folders: Boolean,
        context: ExportContext,
        owner: String,
        missingRef0: String?,
    ): String? {
        val packageMode = context.packageMode
        val baseDir = context.sourceDir
        val warnings = context.warnings
        val pinnedPaths = context.pinnedPaths
        val copiedFiles = context.copiedFiles
        val errors = context.errors
        val exportOptions = context.exportOptions
        val missingRefs = context.missingRefs
        // Warnings raised through warn also record the missing-reference label, when one is given,
        // so the importer is asked for the file.
        fun warn(message: String) {
            warnings += message
            missingRef0?.let(missingRefs::add)
        }
        // A template keeps relative paths and drops anything outside the project.
        if (packageMode == PackageMode.LOCAL_TEMPLATE) {
            val file = File(path)
            // Example: with the project at /p, "data/in.csv" stays as it is, "/p/data/in.csv"
            // becomes "data/in.csv", and "/q/in.csv" is dropped.
            return when {
                // Backslashes become forward slashes, so a relative path reads the same
                // everywhere.
                !file.isAbsolute -> path.replace('\\', '/')
                // Kotlin's File.startsWith compares whole path components, so /p2 does not count
                // as inside /p.
                baseDir != null && file.canonicalFile.startsWith(baseDir.canonicalFile) ->
                    file.canonicalFile.relativeTo(baseDir.canonicalFile).path.replace('\\', '/')
                else -> {
                    // This warning does not go through warn, so a template drop never lands in
                    // filesToChoose. Its dash also keeps it out of the dropped-file collapse.
                    warnings += "Dropped '$path' from $owner — it lives outside the project, so the template can't carry it."
                    null
                }
            }
        }
        // A marketplace package copies every referenced file as a sample, except the project
        // folder and the app's own data.
        if (packageMode == PackageMode.MARKETPLACE_PACKAGE) {
            // A relative path is resolved against the project folder. With no project folder, the
            // path stays unresolved and fails the existence check below.
            val source = File(path).let { if (it.isAbsolute) it else baseDir?.resolve(path) }
                ?.canonicalFile
            if (source == null || !source.exists()) {
                errors += "Sample source '$path' from $owner does not exist — marketplace " +
                    "packages must materialize every referenced file."
                return null
            }
            val projectBase = baseDir?.canonicalFile
            // Refuses the project folder and every ancestor of it, since copying one would carry
            // the whole project.
            if (projectBase != null && projectBase.toPath().startsWith(source.toPath())) {
                errors += "Sample source '$path' from $owner is the project folder (or contains it), " +
                    "which a package never carries. Bind a subfolder instead."
                return null
            }
            // Database files and anything under a .ipek folder are refused, as isAppData decides
            // below.
            if (isAppData(source, projectBase)) {
                errors += "Sample source '$path' from $owner is the app's own data (a project database " +
                    "or a .ipek folder), which a package never carries."
                return null
            }
            // The binding's kind must match what is on disk.
            if (folders && !source.isDirectory) {
                errors += "Sample source '$path' from $owner is not a folder."
                return null
            }
            if (!folders && !source.isFile) {
                errors += "Sample source '$path' from $owner is not a file."
                return null
            }
            // getOrPut copies each source once, and later references reuse the first target. For
            // example, a second data.csv from another folder becomes "samples/data_2.csv".
            return pinnedPaths.getOrPut(source.path) {
                uniqueSampleName(source.name, pinnedPaths.values.toSet()).also { target ->
                    copiedFiles += ExportFileEntry(source.path, target, folders)
                }
            }
        }

        // Resolve both relative and absolute references before deciding ownership. A
        // sibling of the project shares its string prefix but must become an outside file.
        val base = baseDir?.canonicalFile
        // With no project folder, a relative path cannot be resolved and canonical stays null.
        // Such a path falls through to the outside-project drop at the end.
        val absolute = File(path).let { if (it.isAbsolute) it else base?.resolve(path) }
        val canonical = absolute?.canonicalFile
        // The project folder itself, or any ancestor of it, is never carried.
        if (canonical != null && base != null && base.toPath().startsWith(canonical.toPath())) {
            warn(
                "Dropped '${canonical.name}' from $owner: it is the project folder (or contains it), " +
                    "which a package never carries. Bind a subfolder instead.",
            )
            return null
        }
        // The app's own data never ships.
        if (canonical != null && isAppData(canonical, base)) {
            warn(
                "Dropped '${canonical.name}' from $owner: it is Lumora's own data (a project database " +
                    "or a .ipek folder), which a package never carries.",
            )
            return null
        }
        // A path below the project whose first component is not reserved stays
        // project-relative.
        val projectRelative = canonical?.takeIf {
            // Example: base /p and file /p/in/a.csv give "in/a.csv". The base itself was already
            // handled above.
            base != null && it.toPath().startsWith(base.toPath()) && it != base
        }?.relativeTo(base!!)?.invariantSeparatorsPath
        // The first path component is compared with the reserved names ignoring case, so
        // "Workflows/x" is reserved too.
        val reservedProjectPath = projectRelative?.substringBefore('/')?.let { first ->
            reservedProjectNames.any { it.equals(first, ignoreCase = true) }
        } == true
        if (projectRelative != null && !reservedProjectPath) {
            // canonical is non-null here, because projectRelative was derived from it.
            if (exportOptions.includeInputFiles && canonical!!.exists()) {
                // Checking pinnedPaths copies each file once, however many bindings name it.
                if (pinnedPaths[canonical.path] == null) {
                    val destination = "files/$projectRelative"
                    copiedFiles += ExportFileEntry(canonical.path, destination, canonical.isDirectory)
                    pinnedPaths[canonical.path] = projectRelative
                }
            } else if (exportOptions.includeInputFiles) {
                // With copying on but the file absent, the path is still returned, along with a
                // warning and a files-to-choose entry.
                warn("'$projectRelative' from $owner is missing on this computer, so it is not in the file.")
            } else {
                // Without copying, the project-relative path ships as a bare reference, and the
                // importer is asked to choose the file.
                missingRef0?.let(missingRefs::add)
            }
            return projectRelative
        }
        // Other files are copied once under a collision-free name in files/_external.
        val exportExternal = if (projectRelative != null) context.exportOptions.includeInputFiles
        else context.exportOptions.includeExternalFiles
        // A reserved path under the project is copied only when input files are included. A path
        // outside the project needs includeExternalFiles.
        if (exportExternal && canonical != null && canonical.exists()) {
            // A folder binding that points at a file still ships, with a warning.
            if (folders && !canonical.isDirectory) {
                warnings += "'${canonical.name}' from $owner is bound as a folder but is a file."
            }
            val existing = pinnedPaths[canonical.path]
            // A file copied earlier reuses its portable path.
            if (existing != null) return existing
            val used = copiedFiles.mapTo(mutableSetOf(), ExportFileEntry::archivePath)
            // packageFileNames, when present, picks the name, and its reserved names count as
            // taken. Otherwise uniqueFileName picks one. Example: two different report.pdf files
            // become report.pdf and report_2.pdf.
            val external = exportOptions.packageFileNames?.resolve(canonical.path, canonical.name) { name, reserved ->
                uniqueFileName(name, used + reserved.map { "files/_external/$it" }, "files/_external")
            } ?: uniqueFileName(canonical.name, used, "files/_external")
            copiedFiles += ExportFileEntry(canonical.path, "files/_external/$external", canonical.isDirectory)
            // The importer sees the file under imports/<import folder slug>/, not under
            // files/_external.
            val portable = "imports/${context.exportOptions.importFolderSlug}/$external"
            pinnedPaths[canonical.path] = portable
            return portable
        }
        // The drop reasons are checked in order: the file is missing, or it is a reserved project
        // path with input files off, or it lies outside the project with outside files off.
        if (canonical != null && !canonical.exists()) {
            warn("Dropped '${canonical.name}' from $owner: the file is missing on this computer.")
        } else if (projectRelative != null) {
            warn("Dropped '${canonical!!.name}' from $owner: it is a run output, and input files are not included.")
        } else {
            // File(path).name is used here because canonical may be null.
            warn("Dropped '${File(path).name}' from $owner: it is outside the project and outside files are not included.")
        }
        return null
    }

    /**
     * Makes a name usable as an archive entry and unique among the entries directly below prefix.
     */
    private fun uniqueFileName(name: String, used: Set<String>, prefix: String): String {
        // Control characters and the path and wildcard characters in the class become underscores.
        // A name made only of dots or spaces becomes "file".
        val safe = name.replace(Regex("""[\u0000-\u001F\u007F/\\:*?"<>|]"""), "_")
            .trim()
            .trim('.')
            .ifBlank { "file" }
        // Only the first component below the prefix counts, lowercased, so an entry
        // "files/_external/A.csv" blocks "a.csv", and a copied folder blocks its own name.
        val existing = used.filter { it.startsWith("$prefix/") }
            .mapTo(mutableSetOf()) { it.removePrefix("$prefix/").substringBefore('/').lowercase() }
        var candidate = safe
        var suffix = 2
        // Example: with report.pdf and report_2.pdf taken, the result is report_3.pdf. A name with
        // no dot after its first character, such as "README", becomes "README_2".
        while (candidate.lowercase() in existing) {
            val dot = safe.lastIndexOf('.')
            candidate = if (dot > 0) "${safe.substring(0, dot)}_$suffix${safe.substring(dot)}"
            else "${safe}_$suffix"
            suffix += 1
        }
        return candidate
    }

    /** A unique name for a marketplace sample under `samples/`. */
    private fun uniqueSampleName(name: String, used: Set<String>): String {
        // Unlike uniqueFileName, this keeps the name unaltered and compares case-sensitively
        // against the full "samples/..." strings already used.
        val safe = name.ifBlank { "sample" }
        var candidate = "samples/$safe"
        var suffix = 2
        while (candidate in used) {
            val dot = safe.lastIndexOf('.')
            candidate = if (dot > 0) "samples/${safe.substring(0, dot)}_$suffix${safe.substring(dot)}"
            else "samples/${safe}_$suffix"
            suffix++
        }
        return candidate
    }

    /** Removes credential parameters (name-heuristic backstop), reporting what was stripped. */
    private fun stripCredentials(
        config: WorkerConfig,
        schema: WorkerPluginSchema?,
        workerId: String,
        displayName: String,
        packageMode: PackageMode,
        handover: Boolean,
        exportOptions: WorkflowExportOptions,
        requiredCredentials: MutableList<PortableRequiredCredential>,
        warnings: MutableList<String>,
        errors: MutableList<String>,
        sanitizedParameters: MutableList<String> = mutableListOf(),
    ): WorkerConfig {
        // Works on a mutable copy. The caller's config is left alone, and a copy with the new
        // parameters is returned.
        val parameters = config.parameters.toMutableMap()
        // With no schema there are no key fields, and only the name heuristic below applies.
        val fields = schema?.paramFields.orEmpty()
        // Key fields are string parameters marked as passwords.
        val keyFields = fields.filterIsInstance<ParamField.String>().filter { it.password }
        // Key fields can also live inside list rows.
        val nestedKeyFields = fields.filterIsInstance<ParamField.List>().flatMap { field ->
            field.itemFields.filterIsInstance<ParamField.String>().filter { it.password }
                .map { field to it }
        }
        // In exportPackage this flag is the strict scan. When it is off, values are kept and only
        // warned about.
        if (handover) {
            // Each key field's value is removed and declared as a required credential.
            for (field in keyFields) {
                val current = parameters[field.propertyName] as? String
                // Example: a required key field holding "" is still removed and declared. An
                // optional key field that is absent or blank is removed without a declaration.
                val carriesValue = !current.isNullOrBlank()
                if (parameters.containsKey(field.propertyName)) {
                    // Strip even a blank value.
                    parameters.remove(field.propertyName)
                }
                if (carriesValue || field.required) {
                    requiredCredentials += PortableRequiredCredential(
                        worker = workerId,
                        paramPath = listOf(field.propertyName),
                        label = field.displayName.ifBlank { field.propertyName },
                        description = field.description,
                        required = field.required,
                    )
                }
            }
            for ((field, key) in nestedKeyFields) {
                // Only list-valued parameters are searched. A missing or non-list value skips the
                // field.
                val rows = parameters[field.propertyName] as? List<*> ?: continue
                var stripped = false
                // Rows are replaced by copies without the key. Non-map rows and rows without the
                // key pass through unchanged.
                parameters[field.propertyName] = rows.mapIndexed { index, row ->
                    if (row is Map<*, *> && row.containsKey(key.propertyName)) {
                        stripped = true
                        // Handover declares each row's key; otherwise one declaration covers the list.
                        if (exportOptions.handover) {
                            requiredCredentials += PortableRequiredCredential(
                                worker = workerId,
                                paramPath = listOf(field.propertyName, index.toString(), key.propertyName),
                                label = key.displayName.ifBlank { key.propertyName },
                                description = key.description,
                                required = key.required,
                            )
                        }
                        row.filterKeys { it != key.propertyName }
                    } else {
                        row
                    }
                }
                if (stripped && !exportOptions.handover) {
                    requiredCredentials += PortableRequiredCredential(
                        worker = workerId,
                        paramPath = listOf(field.propertyName, key.propertyName),
                        label = key.displayName.ifBlank { key.propertyName },
                        description = key.description,
                        required = key.required,
                    )
                }
            }
        } else {
            // The warning covers top-level key fields that hold a non-blank string.
            if (keyFields.any { !(parameters[it.propertyName] as? String).isNullOrBlank() }) {
                warnings += "'$displayName' has credential values that will be stored in this template. Use \"Clear credential values\" to strip them."
            }
        }

        // Name-based backstop: a parameter the schema doesn't mark as a key still gets
        // flagged (warn locally, error publicly) or stripped from a project package.
        val knownKeyNames = keyFields.map { it.propertyName }.toSet()
        // Iterates over a snapshot, because entries may be removed from parameters inside the
        // loop. Marked key fields are skipped so they are never reported twice.
        for ((name, value) in parameters.toMap()) {
            // Handover uses the stricter word match. For example, "tokenizer" passes the substring
            // pattern, but isCredentialName rejects it.
            val suggestsCredential = if (exportOptions.handover) isCredentialName(name)
                else credentialPattern.containsMatchIn(name)
            // Only non-blank strings count here. Lists and maps are left to the nested scan below.
            if (!suggestsCredential || value !is String || value.isBlank() || name in knownKeyNames) continue
            if (packageMode == PackageMode.PROJECT_PACKAGE) {
                // refuseSuspiciousParams takes precedence over both the keep and the allow
                // options.
                if (exportOptions.refuseSuspiciousParams) {
                    errors += "Parameter '$name' of '$displayName' looks like a credential but is " +
                        "not marked as a password field. Public templates cannot guess: rename it " +
                        "or mark it password=true."
                } else if (exportOptions.keepSuspiciousParams || name in exportOptions.allowSuspiciousParams) {
                    // Only the name heuristic may be opted out; a marked key field always strips.
                    sanitizedParameters += "$displayName · $name"
                } else {
                    // By default the value is stripped and the importer is asked for it, labelled
                    // with the raw parameter name.
                    parameters.remove(name)
                    requiredCredentials += PortableRequiredCredential(
                        worker = workerId,
                        paramPath = listOf(name),
                        label = name,
                        description = "Removed at export because the name looks like a credential.",
                        required = true,
                    )
                }
            } else if (packageMode != PackageMode.MARKETPLACE_PACKAGE) {
                // A local template keeps the value, with a warning.
                warnings += "Parameter '$name' of '$displayName' looks like a credential and is kept in the template."
            } else if (name in exportOptions.allowSuspiciousParams) {
                warnings += "Parameter '$name' of '$displayName' looks like a credential but was explicitly allowed."
            } else {
                // A marketplace package fails on any suspicious name that is not explicitly
                // allowed.
                errors += "Parameter '$name' of '$displayName' looks like a credential but the " +
                    "schema doesn't mark it as a password field. Mark it password=true or allow it explicitly."
            }
        }
        // Only project packages scan nested lists and maps for credential-looking keys.
        if (packageMode == PackageMode.PROJECT_PACKAGE) {
            for ((name, value) in parameters.toMap()) {
                if (value is List<*> || value is Map<*, *>) {
                    // The !! holds because the walker returns a list or a map whenever it is given
                    // one.
                    parameters[name] = value.sanitizeSuspiciousJson(
                        exportOptions,
                        errors,
                        displayName,
                        sanitizedParameters,
                        requiredCredentials,
                        workerId,
                        listOf(name),
                    )!!
                }
            }
        }
        return config.copy(parameters = parameters.toMap())
    }

    /**
     * Walks arbitrarily shaped parameter JSON and replaces every non-blank value under a
     * suspicious name with a required-value declaration at its exact path.
     */
    private fun Any?.sanitizeSuspiciousJson(
        options: WorkflowExportOptions,
        errors: MutableList<String>,
        displayName: String,
        sanitized: MutableList<String>,
        required: MutableList<PortableRequiredCredential>,
        workerId: String,
        path: List<String>,
    ): Any? = when (this) {
        is List<*> -> mapIndexed { index, value ->
            value.sanitizeSuspiciousJson(
                options, errors, displayName, sanitized, required, workerId, path + index.toString(),
            )
        }
        is Map<*, *> -> entries.mapNotNull { (key, value) ->
            val name = key.toString()
            // Each map key is checked with the same choice of heuristic as the flat parameters.
            val suggestsCredential = if (options.handover) isCredentialName(name)
                else credentialPattern.containsMatchIn(name)
            // The path grows by key names and list indices, for example ["servers", "1",
            // "authToken"].
            val childPath = path + name
            // Values that are not suspicious strings are walked further, so maps nested inside
            // lists are reached too.
            if (!suggestsCredential || value !is String || value.isBlank()) {
                name to value.sanitizeSuspiciousJson(options, errors, displayName, sanitized, required, workerId, childPath)
            } else if (options.refuseSuspiciousParams) {
                // The error is recorded and the value is left in place.
                errors += "Parameter '${childPath.joinToString(".")}' of '$displayName' looks like a credential."
                name to value
            } else if (options.keepSuspiciousParams) {
                sanitized += "$displayName · ${childPath.joinToString(".")}"
                name to value
            } else {
                // By default the entry is removed from its map and declared as required at its
                // full path, labelled with the path joined by dots, such as "servers.1.authToken".
                required += PortableRequiredCredential(
                    worker = workerId,
                    paramPath = childPath,
                    label = childPath.joinToString("."),
                    required = true,
                )
                // Returning null makes mapNotNull drop the entry from the rebuilt map.
                null
            }
        }.toMap()
        else -> this
    }

    /** Formats a flow-control issue as its code and message. */
    private fun ControlFlowValidationIssue.describeFlowError(): String = "$code: $message"

    /**
     * Bundles the per-export settings and the shared accumulators, so the path helpers record
     * copies, warnings, errors and missing references into the lists exportPackage returns.
     */
    private class ExportContext(
        val packageMode: PackageMode,
        val exportOptions: WorkflowExportOptions,
        val sourceDir: File?,
        val pinnedPaths: MutableMap<String, String>,
        val copiedFiles: MutableList<ExportFileEntry>,
        val warnings: MutableList<String>,
        val errors: MutableList<String>,
        val missingRefs: MutableList<String>,
    )

    /**
     * Name rules used during export. reservedProjectNames, credentialPattern, isCredentialName and
     * isAppData are public; the rest are private.
     */
    companion object {
        /** Matches a dropped-file warning: file name, source, and reason. */
        private val DROPPED_FILE_PATTERN = Regex("Dropped '([^']*)' from (.+): ((?:it is|the file is) .+)")

        /**
         * Top-level names inside a project that belong to the app's own state (the
         * databases and their sidecars, the `.ipek` folder and the app's folders), so a
         * path under one is never a project-relative input.
         */
        val reservedProjectNames: List<String> = listOf(
            "project.db", "project.db-wal", "project.db-shm", "project.db-journal",
            "datastore.db", "datastore.db-wal", "datastore.db-shm", "datastore.db-journal",
            ".ipek",
            "workflows", "imports", "exports", "_external", "_pins",
        )

        /** Substring heuristic for credential-like parameter names. */
        val credentialPattern: Regex =
            Regex("""(?i)(api[_-]?key|token|secret|password|credential)""")

        /** Credential names, lowercase with separators removed. */
        private val CREDENTIAL_KEYS = setOf(
            "apikey", "apitoken", "token", "authtoken", "accesstoken", "refreshtoken",
            "bearertoken", "clientsecret", "secret", "password", "passwd", "credential",
            "credentials", "authorization", "privatekey", "accesskey", "secretaccesskey",
        )

        /**
         * Base names of the database files. isAppData also matches any name that adds a "-" suffix
         * to one of them.
         */
        private val DATABASE_FILE_NAMES = listOf("project.db", "datastore.db")

        /**
         * Whether a name plausibly holds a credential. Case and separators are ignored;
         * the name is either a known credential word or ends in one of a narrower set
         * ("accessToken", "openai_api_key").
         */
        fun isCredentialName(name: String): Boolean {
            // Example: "Access-Token" normalizes to "accesstoken", which is in the set.
            val normalized = name.lowercase().filter { it.isLetterOrDigit() }
            if (normalized in CREDENTIAL_KEYS) return true
            // Suffix example: "service_api_key" ends in "apikey" and counts. "my_secret" ends in
            // "secret", which is not a listed suffix, so it does not count.
            return listOf(
                "apikey", "apitoken", "authtoken", "accesstoken", "refreshtoken", "clientsecret", "password",
            ).any { normalized.endsWith(it) }
        }

        /**
         * Whether a path is the app's own data: a database file or one of its companions
         * (`project.db-wal`, ...), or anything inside a `.ipek` folder that is not an
         * ancestor of [projectDir].
         */
        fun isAppData(file: File, projectDir: File?): Boolean {
            // Names are compared in lower case, so "Project.DB" matches.
            val name = file.name.lowercase()
            // Matches "project.db" and companions such as "project.db-wal", but not "project.dbx".
            if (DATABASE_FILE_NAMES.any { name == it || name.startsWith("$it-") }) {
                return true
            }
            // Walks from the file up through its parents, so either the file itself or any folder
            // above it can be the .ipek folder.
            var current: File? = file
            while (current != null) {
                // A .ipek folder that contains the project folder does not count, so a project
                // stored inside one is not treated as app data as a whole.
                if (current.name.equals(".ipek", ignoreCase = true) &&
                    (projectDir == null || !projectDir.toPath().startsWith(current.toPath()))
                ) return true
                current = current.parentFile
            }
            return false
        }
    }
}

/** How many file names a collapsed dropped-file warning shows. */
private const val COLLAPSED_NAME_SAMPLE = 3
