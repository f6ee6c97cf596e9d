/*
 * Stores workflows, their worker instances, connections, flow controls and pinned artifacts in SQL
 * tables, and rebuilds domain Workflow objects from those rows. Every workflow write takes the
 * write lock, switches to the IO dispatcher and validates the workflow. It then rewrites the
 * workflow row and all its child rows in one transaction and reloads every workflow through
 * refresh. Reloading converts each row with toWorkflow, and a row that fails to convert or
 * validate is kept as an unreadable load result rather than dropped. Two state flows publish the
 * loaded workflows and the full per-row results; flow-control data uses a strict JSON format,
 * other JSON columns a lenient one.
 */
package com.quameren.desktop.data.workflow

import com.quameren.desktop.database.IpekDatabase
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowPrimaryOutput
import com.quameren.desktop.domain.repository.WorkflowLoadResult
import com.quameren.desktop.domain.repository.StoredControl
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowIssue
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.domain.usecases.builder.controlflow.IssueCode
import com.quameren.desktop.domain.usecases.builder.controlflow.IssueSeverity
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Every write method holds writeLock, so writes through this repository run one at a time.
 * findWorkflow and the pinned-artifact lookups do not take the lock and query the database
 * directly, while the two flows change only when refresh runs.
 */
class SqlWorkflowRepository(
    private val database: IpekDatabase,
    private val writeLock: Mutex,
) : WorkflowRepository {
    private val logger = KotlinLogging.logger {}
    private val queries = database.schemaQueries
    /**
     * Holds only workflows that converted and passed validation, in the order the rows were
     * selected; it is a subset of loadResultsState.
     */
    private val workflowsState = MutableStateFlow<List<Workflow>>(emptyList())
    /**
     * Holds one entry per workflow row, loaded or unreadable, so the difference in size from
     * workflowsState is the number of unreadable rows.
     */
    private val loadResultsState = MutableStateFlow<List<WorkflowLoadResult>>(emptyList())

    /**
     * Lenient format for worker configs, config snapshots, input bindings, canvas items and
     * artifact formats; ignoreUnknownKeys lets stored JSON with extra fields still decode.
     */
    private val json =
        Json {
            prettyPrint = true
            ignoreUnknownKeys = true
        }

    /**
     * Strict format used only for flow-control definitions and exclusive-group sources. An unknown
     * key fails the decode, which makes toWorkflow throw and marks the whole workflow unreadable.
     * encodeDefaults writes every field, and the polymorphic subtype name is stored under a "type"
     * key.
     */
    private val controlJson =
        Json {
            prettyPrint = false
            ignoreUnknownKeys = false
            encodeDefaults = true
            classDiscriminator = "type"
        }

    init {
        // Runs a full synchronous load while the object is constructed, so both flows hold real
        // data from the start rather than the empty initial lists.
        refresh()
    }

    /**
     * Rebuilds both flows from the database and is called again after every save and delete. Its
     * cost grows with the total number of workflows, not with the size of the change.
     */
    private fun refresh() {
        val rows = queries.selectAllWorkflows().executeAsList()
        val loadResults =
            rows.map { row ->
                runCatching { toWorkflow(row) }
                    .fold(
                        onSuccess = { WorkflowLoadResult.LoadedWorkflow(it) },
                        onFailure = { error ->
                            logger.error(error) { unsupportedWorkflowMessage(row) }
                            val controlRows = queries.selectWorkflowControlsByWorkflow(row.id).executeAsList()
                            WorkflowLoadResult.UnreadableWorkflow(
                                workflowId = row.id,
                                message = if (controlRows.isEmpty()) {
                                    "This workflow contains unreadable saved data."
                                } else {
                                    "This workflow contains invalid or newer flow-control data."
                                },
                                controls = controlRows.map { control ->
                                    StoredControl(
                                        id = control.id,
                                        kind = control.kind,
                                        definitionVersion = control.definitionVersion.toInt(),
                                        definitionJson = control.definitionJson.takeIf(String::isNotEmpty),
                                    )
                                },
                            )
                        },
                    )
            }

        val loadedWorkflows =
            loadResults
                .filterIsInstance<WorkflowLoadResult.LoadedWorkflow>()
                .map(WorkflowLoadResult.LoadedWorkflow::workflow)

        // loadResultsState is set before workflowsState, so an observer of the loaded list sees
        // results that are already current.
        loadResultsState.value = loadResults
        workflowsState.value = loadedWorkflows

        logger.info { loadedMessage(loadedWorkflows, loadResults) }
    }

    override fun observeWorkflows(): Flow<List<Workflow>> = workflowsState.asStateFlow()

    override fun observeWorkflowItems(): Flow<List<WorkflowLoadResult>> = loadResultsState.asStateFlow()

    /**
     * Returns null both when no row exists and when the row fails to convert or validate, so
     * callers cannot tell the two cases apart.
     */
    override fun findWorkflow(workflowId: String): Workflow? {
        val row = queries.selectWorkflowById(workflowId).executeAsOneOrNull() ?: return null
        return runCatching { toWorkflow(row) }.getOrNull()
    }

    override fun findPinnedArtifacts(workflowId: String): List<PinnedArtifact> =
        queries.selectPinnedArtifactsByWorkflow(workflowId).executeAsList().map(::toPinnedArtifact)

    /**
     * distinct queries each reference once and keeps first-seen order. References with no stored
     * pin are dropped, so the result can be shorter than refs.
     */
    override fun resolvePinnedArtifacts(refs: List<PinnedArtifactRef>): List<PinnedArtifact> =
        refs
            .distinct()
            .mapNotNull { ref ->
                queries.selectPinnedArtifactByRef(
                    runId = ref.runId,
                    workerId = ref.workerId,
                    outputPortId = ref.outputPortId,
                    artifactManifestId = ref.artifactManifestId,
                ).executeAsOneOrNull()?.let(::toPinnedArtifact)
            }

    override suspend fun saveWorkflow(workflow: Workflow) {
        writeLock.withLock {
            // The lock stays held across the switch to the IO dispatcher, so a second writer waits
            // until this write and its refresh are done.
            withContext(Dispatchers.IO) {
                persistWorkflow(workflow)
            }
        }
    }

    /**
     * Read, transform and write all happen under one lock hold, so no other write through this
     * repository can slip in between. Returns null when the workflow does not exist or cannot be
     * read.
     */
    override suspend fun updateWorkflow(
        workflowId: String,
        transform: (Workflow) -> Workflow,
    ): Workflow? =
        writeLock.withLock {
            withContext(Dispatchers.IO) {
                val current = findWorkflow(workflowId) ?: return@withContext null
                val updated = transform(current)
                // Throws IllegalArgumentException before anything is written if the transform
                // changed the id; withLock still releases the lock.
                require(updated.id == workflowId) { "Workflow update cannot change workflow id from $workflowId to ${updated.id}" }
                // The check is by identity. When transform returns the same instance, nothing is
                // written and updatedAt is not bumped; an equal but new copy is still persisted.
                if (updated !== current) persistWorkflow(updated)
                // Re-reads the stored version so the caller gets the new updatedAt. If that read
                // fails, it falls back to the unsaved value.
                findWorkflow(workflowId) ?: updated
            }
        }

    private fun persistWorkflow(workflow: Workflow) {
        // Every save stamps updatedAt with the wall clock, overriding any value the caller set.
        val savedWorkflow = workflow.copy(updatedAt = System.currentTimeMillis())
        validateBasics(savedWorkflow)
        // The control-flow validator runs only when controls exist. toWorkflow applies the same
        // filtered check on load, so anything rejected here would also be unreadable if it were
        // stored.
        if (savedWorkflow.controls.isNotEmpty()) {
            val issues =
                filterRouteErrors(
                    savedWorkflow,
                    ControlFlowValidator().validate(savedWorkflow).issues,
                )
            // All remaining errors are joined into one message, for example "CODE_A: msg; CODE_B:
            // msg", and the save throws before any row changes.
            require(issues.isEmpty()) { issues.joinToString("; ") { issue -> describeIssue(issue) } }
        }
        // The row and all child rows are written in one transaction, so an exception from a size
        // limit rolls back the whole save.
        queries.transaction { writeWorkflow(savedWorkflow) }
        logger.info { savedMessage(savedWorkflow) }
        // Refresh runs after the commit, so the flows reflect the stored data, including the new
        // updatedAt.
        refresh()
    }

    // Writes the workflow row, then replaces all of its child rows.
    private fun writeWorkflow(workflow: Workflow) {
        // Both the insert and the update are issued with the same values. The update leaves
        // createdAt out, so an existing row keeps its original creation time while every other
        // column takes the new value.
        queries.insertWorkflow(
            workflow.id,
            workflow.name,
            workflow.description,
            workflow.createdAt,
            workflow.updatedAt,
            runStartKind(workflow.runStart),
            runStartTargetId(workflow.runStart),
            json.encodeToString<List<WorkflowInputBinding>>(workflow.inputBindings),
            json.encodeToString<List<CanvasItemMetadata>>(workflow.canvasItems),
            workflow.canvasZoom.toDouble(),
            workflow.canvasCameraCenter?.x?.toDouble(),
            workflow.canvasCameraCenter?.y?.toDouble(),
            workflow.primaryOutput?.workerId,
            workflow.primaryOutput?.outputPortId,
        )
        queries.updateWorkflow(
            workflow.name,
            workflow.description,
            workflow.updatedAt,
            runStartKind(workflow.runStart),
            runStartTargetId(workflow.runStart),
            json.encodeToString<List<WorkflowInputBinding>>(workflow.inputBindings),
            json.encodeToString<List<CanvasItemMetadata>>(workflow.canvasItems),
            workflow.canvasZoom.toDouble(),
            workflow.canvasCameraCenter?.x?.toDouble(),
            workflow.canvasCameraCenter?.y?.toDouble(),
            workflow.primaryOutput?.workerId,
            workflow.primaryOutput?.outputPortId,
            workflow.id,
        )
        // Child rows that refer to controls and workers by id (exclusive groups, control
        // connections) are cleared first. Controls, connections and worker instances follow; each
        // list is then re-inserted in full, so removed items disappear.
        queries.deleteWorkflowExclusiveInputGroupsByWorkflow(workflow.id)
        queries.deleteWorkflowControlConnectionsByWorkflow(workflow.id)
        queries.deleteWorkflowControlsByWorkflow(workflow.id)
        queries.deleteWorkflowConnectionsByWorkflow(workflow.id)
        queries.deleteWorkerInstancesByWorkflow(workflow.id)
        // Config and config snapshots are stored as lenient JSON. On load, a broken config fails
        // the workflow, while broken snapshots fall back to an empty map.
        workflow.workers.forEach { worker ->
            val configJson = json.encodeToString<WorkerConfig>(worker.config)
            val configSnapshotsJson = json.encodeToString<Map<String, WorkerConfig>>(worker.configSnapshots)
            queries.insertWorkerInstance(
                worker.id,
                workflow.id,
                worker.workerTypeId,
                configJson,
                worker.displayName,
                worker.workerPluginId,
                worker.workerVersion?.toLong(),
                worker.schemaHash,
                configSnapshotsJson,
            )
        }
        // Stores effectiveConnections() rather than the connections field, so the rows hold
        // whatever that method returns.
        workflow.effectiveConnections().forEach { connection ->
            queries.insertWorkflowConnection(
                workflow.id,
                connection.fromWorkerId,
                connection.toWorkerId,
                connection.fromOutputPortId,
                connection.toInputPortId,
            )
        }
        // Each control is stored with its id, a kind name from WorkflowControlNames and definition
        // version 1. On load, all three are checked against the decoded definition.
        workflow.controls.forEach { control ->
            val definitionJson = controlJson.encodeToString<WorkflowControl>(control)
            // The limit counts UTF-8 bytes rather than characters, so text with multi-byte
            // characters reaches the 1,048,576-byte cap sooner than its length suggests.
            require(definitionJson.toByteArray(Charsets.UTF_8).size <= MAX_STORED_JSON_BYTES) {
                "Flow-control definition exceeds the safe storage limit"
            }
            queries.insertWorkflowControl(
                control.id,
                workflow.id,
                WorkflowControlNames.controlName(control),
                1L,
                definitionJson,
            )
        }
        // A route output stores its route id and path id; a join output stores the join id with a
        // null path. On load, a non-null path id is what marks a route output.
        workflow.controlConnections.forEach { connection ->
            val (routeId, pathId) =
                when (val from = connection.from) {
                    is ControlOutputRef.RoutePathOutput -> from.routeId to from.pathId
                    is ControlOutputRef.JoinOutput -> from.joinId to null
                }
            // Exactly one target column is filled: the worker id for a worker target, the control
            // id for a control target. On load, rows with both or neither are rejected.
            queries.insertWorkflowControlConnection(
                connection.id,
                workflow.id,
                routeId,
                pathId,
                (connection.to as? WorkflowNodeRef.Worker)?.workerId,
                (connection.to as? WorkflowNodeRef.Control)?.controlId,
            )
        }
        // Group sources are stored with the strict control format and the same byte cap as control
        // definitions.
        workflow.exclusiveInputGroups.forEach { group ->
            val sourcesJson = controlJson.encodeToString<List<OutputPortRef>>(group.sources)
            require(sourcesJson.toByteArray(Charsets.UTF_8).size <= MAX_STORED_JSON_BYTES) {
                "Exclusive input group exceeds the safe storage limit"
            }
            queries.insertWorkflowExclusiveInputGroup(
                group.id,
                workflow.id,
                group.routeId,
                group.joinId,
                group.targetWorkerId,
                group.targetInputPortId,
                sourcesJson,
            )
        }
    }

    /**
     * Refuses to delete while a blocking automation schedule exists for the workflow. check throws
     * IllegalStateException inside the transaction, so the pinned artifacts stay in place.
     */
    override suspend fun deleteWorkflow(workflowId: String) {
        writeLock.withLock {
            withContext(Dispatchers.IO) {
                queries.transaction {
                    val blocking =
                        queries.selectBlockingAutomationScheduleByWorkflow(workflowId).executeAsOneOrNull()
                    check(blocking == null) {
                        "Turn off and remove this workflow's Automation before deleting the workflow."
                    }
                    // The workflow's pinned artifacts are deleted together with the workflow row
                    // in the same transaction.
                    queries.deletePinnedArtifactsByWorkflow(workflowId)
                    queries.deleteWorkflow(workflowId)
                }
                logger.info { deletedWorkflowMessage(workflowId) }
                // Refresh runs only after a successful delete, outside the transaction, so the
                // flows drop the workflow.
                refresh()
            }
        }
    }

    /**
     * Pinned artifacts are not part of either flow, so pinning and unpinning do not trigger
     * refresh.
     */
    override suspend fun pinArtifact(artifact: PinnedArtifact) {
        writeLock.withLock {
            withContext(Dispatchers.IO) {
                // A null format stays null. Otherwise it is stored as lenient JSON and read back
                // leniently in toPinnedArtifact.
                val formatJson = artifact.format?.let { json.encodeToString(it) }
                queries.insertPinnedArtifact(
                    id = artifact.id,
                    workflowId = artifact.workflowId,
                    sourceWorkflowId = artifact.sourceWorkflowId,
                    sourceWorkflowName = artifact.sourceWorkflowName,
                    runId = artifact.runId,
                    workerId = artifact.workerId,
                    outputPortId = artifact.outputPortId,
                    artifactManifestId = artifact.artifactManifestId,
                    path = artifact.path,
                    runRelativePath = artifact.runRelativePath,
                    kind = artifact.kind.name,
                    formatJson = formatJson,
                    label = artifact.label,
                    pinnedAt = artifact.pinnedAt,
                )
            }
        }
    }

    override suspend fun deletePinnedArtifact(artifactId: String) {
        writeLock.withLock {
            withContext(Dispatchers.IO) {
                queries.deletePinnedArtifact(artifactId)
            }
        }
    }

    /**
     * Builds a Workflow from one row plus five child queries. It throws on a broken worker config,
     * an unsupported or mismatched control, an invalid control connection target, a bad group
     * source, or a validation failure; refresh turns any of these into an unreadable result.
     */
    private fun toWorkflow(row: com.quameren.desktop.database.Workflow): Workflow {
        val instances = queries.selectWorkerInstancesByWorkflow(row.id).executeAsList().map { instanceRow ->
            val runtimeTypeId = WorkerIdResolver.canonicalRuntimeId(instanceRow.workerTypeId)
            val workerPluginId = WorkerIdResolver.canonicalPluginId(
                instanceRow.workerPluginId
                    ?: WorkerVersionKey.basePluginId(runtimeTypeId),
            )
            WorkerInstance(
                id = instanceRow.id,
                workerTypeId = runtimeTypeId,
                config = json.decodeFromString<WorkerConfig>(instanceRow.configJson),
                displayName = instanceRow.displayName,
                workerPluginId = workerPluginId,
                workerVersion =
                    instanceRow.workerVersion?.toInt()
                        ?: WorkerVersionKey.versionNumber(runtimeTypeId),
                schemaHash = instanceRow.schemaHash,
                configSnapshots =
                    instanceRow.configSnapshotsJson
                        ?.takeIf { it.isNotBlank() }
                        ?.let { raw ->
                            runCatching {
                                // A blank or undecodable snapshot map becomes empty instead of
                                // failing the workflow.
                                json.decodeFromString<Map<String, WorkerConfig>>(raw)
                            }.getOrNull()
                        }
                        ?: emptyMap(),
            )
        }
        val connections = queries.selectWorkflowConnectionsByWorkflow(row.id).executeAsList().map { connectionRow ->
            WorkflowConnection(
                fromWorkerId = connectionRow.fromWorkerId,
                fromOutputPortId = connectionRow.fromOutputPortId,
                toWorkerId = connectionRow.toWorkerId,
                toInputPortId = connectionRow.toInputPortId,
            )
        }
        // Only definition version 1 is accepted. Any other version, an empty definition, or an id
        // or kind that differs from the decoded control fails the whole workflow.
        val controls = queries.selectWorkflowControlsByWorkflow(row.id).executeAsList().map { controlRow ->
            require(controlRow.definitionVersion.toInt() == 1) {
                "Unsupported flow-control definition version ${controlRow.definitionVersion}"
            }
            val definition = controlRow.definitionJson
                .takeIf(String::isNotEmpty)
                ?: error("Flow-control definition exceeds the safe decode limit")
            val control = controlJson.decodeFromString<WorkflowControl>(definition)
            require(control.id == controlRow.id) { "Flow-control row ID does not match its definition" }
            require(WorkflowControlNames.controlName(control) == controlRow.kind) { "Flow-control row kind does not match its definition" }
            control
        }
        val controlConnections =
            queries.selectWorkflowControlConnectionsByWorkflow(row.id).executeAsList().map { connectionRow ->
                val from =
                    connectionRow.fromPathId?.let { pathId ->
                        ControlOutputRef.RoutePathOutput(routeId = connectionRow.fromControlId, pathId = pathId)
                    } ?: ControlOutputRef.JoinOutput(joinId = connectionRow.fromControlId)
                val to =
                    when {
                        connectionRow.toWorkerId != null && connectionRow.toControlId == null ->
                            WorkflowNodeRef.Worker(connectionRow.toWorkerId)
                        connectionRow.toControlId != null && connectionRow.toWorkerId == null ->
                            WorkflowNodeRef.Control(connectionRow.toControlId)
                        else -> error("Control connection must have exactly one target")
                    }
                WorkflowControlConnection(id = connectionRow.id, from = from, to = to)
            }
        // An empty sources column fails with the decode-limit error, and unknown keys in the
        // sources fail the strict decode.
        val exclusiveGroups =
            queries.selectWorkflowExclusiveInputGroupsByWorkflow(row.id).executeAsList().map { groupRow ->
                WorkflowExclusiveInputGroup(
                    id = groupRow.id,
                    routeId = groupRow.routeId,
                    joinId = groupRow.joinId,
                    targetWorkerId = groupRow.targetWorkerId,
                    targetInputPortId = groupRow.targetInputPortId,
                    sources =
                        controlJson.decodeFromString<List<OutputPortRef>>(
                            groupRow.sourcesJson.takeIf(String::isNotEmpty)
                                ?: error("Exclusive input group exceeds the safe decode limit"),
                        ),
                )
            }
        val workflow = Workflow(
            id = row.id,
            name = row.name,
            description = row.description,
            workers = instances,
            connections = connections,
            inputBindings = row.inputBindingsJson
                ?.takeIf { it.isNotBlank() }
                ?.let { raw ->
                    runCatching {
                        json.decodeFromString<List<WorkflowInputBinding>>(raw)
                    }.getOrNull() ?: emptyList()
                }
                ?: emptyList(),
            canvasItems =
                row.canvasItemsJson
                    ?.takeIf { it.isNotBlank() }
                    ?.let { raw ->
                        runCatching {
                            json.decodeFromString<List<CanvasItemMetadata>>(raw)
                        }.getOrNull() ?: emptyList()
                    }
                    ?: emptyList(),
            canvasZoom = row.canvasZoom.toFloat(),
            canvasCameraCenter = row.toCanvasPosition(),
            runStart = parseRunStart(row.runStartKind, row.runStartWorkerId),
            primaryOutput = row.primaryOutputWorkerId?.let { workerId ->
                WorkflowPrimaryOutput(
                    workerId = workerId,
                    outputPortId = row.primaryOutputPortId,
                )
            },
            createdAt = row.createdAt,
            updatedAt = row.updatedAt,
            controls = controls,
            controlConnections = controlConnections,
            exclusiveInputGroups = exclusiveGroups,
        )
        // Applies the same filtered control-flow check as a save. A stored workflow with a
        // remaining error is reported as unreadable with the flow-control message, since it has
        // control rows.
        if (controls.isNotEmpty()) {
            val issues = filterRouteErrors(
                workflow,
                ControlFlowValidator().validate(workflow).issues,
            )
            require(issues.isEmpty()) {
                issues.joinToString("; ") { issue -> describeIssue(issue) }
            }
        }
        return workflow
    }

    // A workflow with nothing but non-worker, non-control canvas items skips basic validation.
    private fun validateBasics(workflow: Workflow) {
        // Every one of these conditions must hold to skip validation; a single worker, connection,
        // binding, primary output or non-default run start makes it a full check.
        val emptyShell = workflow.workers.isEmpty() &&
            workflow.controls.isEmpty() &&
            workflow.connections.isEmpty() &&
            workflow.inputBindings.isEmpty() &&
            workflow.controlConnections.isEmpty() &&
            workflow.exclusiveInputGroups.isEmpty() &&
            workflow.runStart is RunStart.WorkflowStart &&
            workflow.primaryOutput == null &&
            workflow.canvasItems.none {
                it.kind == CanvasItemKind.WORKER || it.kind == CanvasItemKind.CONTROL
            }
        // validateBasic returns a Result, and getOrThrow rethrows its failure, which aborts the
        // save.
        if (!emptyShell) workflow.validateBasic().getOrThrow()
    }

    // Keeps only errors, except a missing route source on a route whose decision path is "input/choose-route-source".
    private fun filterRouteErrors(
        workflow: Workflow,
        issues: List<ControlFlowIssue>,
    ): List<ControlFlowIssue> =
        issues.filter { issue ->
            if (issue.severity != IssueSeverity.ERROR) return@filter false
            // Every error other than a missing route source is kept unconditionally.
            if (issue.code != IssueCode.ROUTE_SOURCE_MISSING) return@filter true
            // If no route matches the issue's control id, route and source are null, the
            // comparison below is true, and the error is kept.
            val route = workflow.controls.firstOrNull { it.id == issue.controlId } as? WorkflowControl.Route
            val source = route?.decisionSource as? RouteDecisionSource.ProjectPath
            // Drops the error only for that exact project path. A route missing its source with
            // any other path, or with a non-path decision source, still blocks save and load.
            source?.projectRelativePath != "input/choose-route-source"
        }

    /**
     * Returns a position only when both coordinates are stored; if either is null, the camera
     * centre is null.
     */
    private fun com.quameren.desktop.database.Workflow.toCanvasPosition(): CanvasPosition? {
        val x = canvasCameraCenterX ?: return null
        val y = canvasCameraCenterY ?: return null
        return CanvasPosition(x = x.toFloat(), y = y.toFloat())
    }

    /**
     * These names must match the strings parseRunStart accepts, or a saved run start will load
     * back as WorkflowStart.
     */
    private fun runStartKind(runStart: RunStart): String =
        when (runStart) {
            RunStart.WorkflowStart -> "WORKFLOW_START"
            is RunStart.WorkerStart -> "WORKER_START"
            is RunStart.ControlStart -> "CONTROL_START"
        }

    /**
     * Only worker and control starts carry a target id; a workflow start stores null.
     */
    private fun runStartTargetId(runStart: RunStart): String? =
        when (runStart) {
            RunStart.WorkflowStart -> null
            is RunStart.WorkerStart -> runStart.workerId
            is RunStart.ControlStart -> runStart.controlId
        }

    /**
     * Falls back to WorkflowStart for unknown kinds and for missing targets. For example,
     * ("WORKER_START", null) becomes WorkflowStart, while ("CONTROL_START", "c1") becomes
     * ControlStart("c1").
     */
    private fun parseRunStart(
        kind: String,
        targetId: String?,
    ): RunStart =
        when (kind) {
            "WORKER_START" -> targetId?.let(RunStart::WorkerStart) ?: RunStart.WorkflowStart
            "CONTROL_START" -> targetId?.let(RunStart::ControlStart) ?: RunStart.WorkflowStart
            else -> RunStart.WorkflowStart
        }

    private fun toPinnedArtifact(row: com.quameren.desktop.database.PinnedArtifact): PinnedArtifact {
        // An unknown stored kind name falls back to FILE instead of failing; a blank or
        // undecodable format becomes null.
        val kind = runCatching { ArtifactKind.valueOf(row.kind) }.getOrDefault(ArtifactKind.FILE)
        return PinnedArtifact(
            id = row.id,
            workflowId = row.workflowId,
            sourceWorkflowId = row.sourceWorkflowId,
            sourceWorkflowName = row.sourceWorkflowName,
            runId = row.runId,
            workerId = row.workerId,
            outputPortId = row.outputPortId,
            artifactManifestId = row.artifactManifestId,
            path = row.path,
            runRelativePath = row.runRelativePath,
            kind = kind,
            format = row.formatJson?.takeIf { it.isNotBlank() }?.let { raw ->
                runCatching { json.decodeFromString<ArtifactFormat>(raw) }.getOrNull()
            },
            label = row.label,
            pinnedAt = row.pinnedAt,
        )
    }

    private fun unsupportedWorkflowMessage(row: com.quameren.desktop.database.Workflow): String =
        "Workflow ${row.id} is unsupported or corrupt"

    /**
     * The unsupported count is the total number of rows minus the loaded ones. For example, 5 rows
     * with 4 loaded logs "Loaded 4 workflows; 1 unsupported".
     */
    private fun loadedMessage(
        loadedWorkflows: List<Workflow>,
        loadResults: List<WorkflowLoadResult>,
    ): String =
        "Loaded ${loadedWorkflows.size} workflows; " +
            "${loadResults.size - loadedWorkflows.size} unsupported"

    /**
     * Gives the issue code and its message, and the save and load checks join several of these
     * with "; " into one exception message.
     */
    private fun describeIssue(issue: ControlFlowIssue): String =
        "${issue.code}: ${issue.message}"

    private fun savedMessage(workflow: Workflow): String = "Saved workflow: ${workflow.name} (${workflow.id})"

    private fun deletedWorkflowMessage(workflowId: String): String = "Deleted workflow: $workflowId"

    companion object {
        /**
         * The cap is 1,048,576 bytes and is checked on write against the UTF-8 size of each
         * control definition and each group's sources JSON.
         */
        private const val MAX_STORED_JSON_BYTES = 1_048_576
    }
}
