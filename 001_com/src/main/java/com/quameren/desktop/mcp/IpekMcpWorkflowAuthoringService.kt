/*
 * MCP tool and resource handlers that read and edit the open project's workflows, worker and
 * workflow templates, plug-in versions and routes. Calls enter through callToolResult, which
 * resolves the response view, dispatches by tool name, turns any throwable into an error result
 * through failureResult, trims the result with forResponseView and audits every tool not marked
 * read-only. Single-edit tools and apply_workflow_patch both reach applyOperation inside mutate,
 * which loads the workflow, checks the expected revision and the run lock, validates, then saves
 * or only previews. Repositories are looked up on each call, so handlers fail with no_project
 * while none is open.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.data.marketplace.workflows.PackageMode
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.data.marketplace.workflows.WorkflowExportOptions
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.domain.catalog.WorkflowImporter
import com.quameren.desktop.domain.marketplace.WorkflowMaterializationRequest
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RouteKind
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.IssueSeverity
import com.quameren.desktop.domain.usecases.builder.WorkflowValidator
import com.quameren.desktop.domain.usecases.builder.WorkflowInputResolver
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowEditor
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.domain.usecases.builder.controlflow.ExclusiveGroupPlanner
import com.quameren.desktop.domain.usecases.builder.controlflow.PathOutcome
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecisionRecord
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecisionRecorder
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteEvaluator2
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteOutcome
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.ParameterMapSerializer
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy
import com.quameren.workerplugin.sdk.domain.WorkerItemization
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Older op names accepted inside apply_workflow_patch operations; each is rewritten to its current
 * name before dispatch, so an op of add_worker_to_workflow runs the add_worker branch of
 * applyOperation. Only applyWorkflowPatch consults this map; the single-edit tools pass their own
 * op names directly.
 */
internal val LegacyPatchOperationAliases = mapOf(
    "update_metadata" to "update_workflow_metadata",
    "add_worker_to_workflow" to "add_worker",
    "set_run_start" to "set_workflow_run_start",
)

/**
 * Workflow authoring and routing tools of the MCP server: reading, validating and editing the
 * workflows of the open project (workers, connections, input bindings, flow controls, canvas),
 * worker and workflow templates, version switches, and route previews. Every edit goes through the
 * builder's own model and editors ([Workflow], [ControlFlowEditor], [WorkflowValidator]) and is
 * saved through the project's [WorkflowRepository].
 *
 * [isWorkflowAccessAllowed] reports whether a run holds the workflow right now (the app passes the
 * run coordinator's active-run check); while it does, edits are refused.
 */
class IpekMcpWorkflowAuthoringService internal constructor(
    private val repository: RepositoryRegistry,
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val workerPluginManager: WorkerPluginManager? = null,
    internal val auditLog: IpekMcpAuditLog? = null,
    private val analyticsTracker: AnalyticsTracker? = null,
    private val currentProjectFolder: suspend () -> File? = { null },
    private val isWorkflowAccessAllowed: suspend (String) -> Boolean = { false },
    private val mutationSignal: McpWorkflowMutationSignal? = null,
    private val workerInspector: IpekMcpWorkerInspector? = null,
    private val lastSuccessfulRunSummaryProvider: suspend (String) -> IpekMcpRunSummary? = { null },
    private val hasActiveAutomationReference: suspend (String) -> Boolean = { false },
    private val onAutomationUnpublished: suspend (String, String) -> Unit = { _, _ -> },
) {
    // ignoreUnknownKeys lets an argument object carry fields a model lacks (op, ref, workflowId)
    // when it is decoded into a route, path, policy or source; encodeDefaults writes
    // default-valued fields into template JSON and route records, so stored forms are complete.
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    // One editor over the same registry serves every route, control-connection,
    // run-start-on-control and exclusive-group edit, plus the route field, source and preview
    // tools.
    private val editor = ControlFlowEditor(workerTypeRegistry)
    // Every workflow JSON this service returns, including dry-run previews and the outline and
    // inspection builders' input, goes through this projection rather than through json on the raw
    // model.
    private val safeProjection = IpekMcpSafeWorkflowProjection(workerTypeRegistry)

    // The same static list that toolDefinitionsByName indexes, so a listed tool is always one
    // callToolResult can dispatch.
    fun listTools(): List<IpekMcpToolDefinition> = toolDefinitions

    // Only the collection URI is listed; per-workflow design URIs are served by readResource
    // without appearing here.
    fun listResources(): List<IpekMcpResourceDefinition> = listOf(
        IpekMcpResourceDefinition(
            uri = WorkflowsResourceUri,
            name = "Workflows",
            description = "Every workflow of the open project with its counts, validation and revision.",
        ),
    )

    /** Serves ipek://workflows and ipek://workflow/{workflowId}/design; other URIs give null. */
    suspend fun readResource(uri: String): IpekMcpWorkflowResourceResult? {
        val result = when {
            uri == WorkflowsResourceUri -> listWorkflows()
            uri.startsWith(WorkflowResourcePrefix) && uri.endsWith(DesignResourceSuffix) -> {
                val workflowId = uri.removePrefix(WorkflowResourcePrefix).removeSuffix(DesignResourceSuffix)
                if (workflowId.isBlank() || workflowId.contains('/')) return null
                // A design read that fails becomes an error result instead of an exception, always
                // in the outline view; the collection branch is not wrapped, so a missing project
                // there propagates to the caller.
                runCatching {
                    forResponseView(
                        getWorkflowDesign(buildJsonObject { put("workflowId", workflowId) }, "outline"),
                        "get_workflow_design",
                        "outline",
                    )
                }.getOrElse { failureResult(it) }
            }
            else -> return null
        }
        // The error flag is derived from ok, so a failed design read is flagged as an error in its
        // text form.
        return IpekMcpWorkflowResourceResult(IpekMcpAuthoringToolCallResult(result, !result.ok).asText())
    }

    /**
     * Null for a tool name this service does not own. [originLabel] names who asked (it travels
     * into the analytics of the call).
     */
    suspend fun callTool(
        toolName: String,
        arguments: JsonObject,
        originLabel: String? = null,
    ): IpekMcpAuthoringToolCallResult? {
        // Analytics run only after a successful call and only for the two creation tools; a failed
        // call or any other tool records nothing here.
        val callResult = callToolResult(toolName, arguments) ?: return null
        // create_workflow maps to WORKFLOW_CREATED and apply_workflow_template to
        // TEMPLATE_APPLIED; the template id is taken from the arguments and is null when none was
        // given as a non-blank string.
        if (callResult.result.ok && toolName in trackedCreationTools) {
            analyticsTracker?.track(
                if (toolName == "create_workflow") AnalyticsEvent.WORKFLOW_CREATED else AnalyticsEvent.TEMPLATE_APPLIED,
                mapOf(
                    AnalyticsKey.SOURCE.to(originLabel ?: "mcp"),
                    AnalyticsKey.TEMPLATE_ID.to(safeStringArg(arguments, "templateId")),
                ),
            )
        }
        return callResult
    }

    // ---- Response views ----

    internal fun defaultResponseView(toolName: String): String =
        if (toolName == "get_workflow_design") "outline" else "compact"

    /** Unknown views fail here, before the tool runs. */
    internal fun authoringResponseView(arguments: JsonObject, toolName: String): String {
        // Missing, non-string or blank values fall back to the tool's default; a given value is
        // trimmed and lowercased, so " FULL " becomes full.
        val requested = safeStringArg(arguments, "responseView")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
            ?: return defaultResponseView(toolName)
        // Only get_workflow_design accepts outline; every other tool, read-only ones such as
        // list_workflows included, accepts just compact or full, so outline there fails with
        // invalid_response_view.
        val allowed = if (toolName == "get_workflow_design") DesignViews else WriteViews
        // The throw happens inside callToolResult's runCatching before any handler runs, so
        // nothing is read or changed; the failure path then recomputes the view, fails again and
        // falls back to the default.
        if (requested !in allowed) {
            throw IpekMcpAuthoringException(
                "responseView '$requested' is not supported by $toolName; use one of ${allowed.joinToString()}.",
                errorCode = "invalid_response_view",
            )
        }
        return requested
    }

    /** compact and outline leave out the workflow JSON; full keeps every section. */
    internal fun forResponseView(
        result: IpekMcpAuthoringResult,
        toolName: String,
        responseView: String,
    ): IpekMcpAuthoringResult = when (responseView) {
        "full" -> result.copy(responseView = responseView)
        "outline" -> result.copy(responseView = responseView, workflow = null)
        else -> result.copy(
            responseView = responseView,
            workflow = null,
            outline = if (toolName == "get_workflow_design") result.outline else null,
        )
    }

    internal fun failureResult(throwable: Throwable): IpekMcpAuthoringResult {
        val authoring = throwable as? IpekMcpAuthoringException
        // IpekMcpAuthoringException keeps its own code and is checked first; a require failure
        // (IllegalArgumentException, which kotlinx.serialization's SerializationException also
        // extends) becomes invalid_arguments, an IllegalStateException invalid_state, anything
        // else internal_error.
        val errorCode = when {
            authoring != null -> authoring.errorCode
            throwable is IllegalArgumentException -> "invalid_arguments"
            throwable is IllegalStateException -> "invalid_state"
            else -> "internal_error"
        }
        // The message falls back from the throwable's message to its class name to a fixed text;
        // workflowId and nextActions come only from an authoring exception and are null or empty
        // otherwise.
        return IpekMcpAuthoringResult(
            ok = false,
            message = throwable.message ?: throwable::class.simpleName ?: "Authoring tool failed.",
            workflowId = authoring?.workflowId,
            errorCode = errorCode,
            nextActions = authoring?.nextActions.orEmpty(),
        )
    }

    // Only JSON strings count and blank ones read as absent: {"name": 5} and {"name": "  "} both
    // give null, while " a " comes back untrimmed; callers needing trimmed text trim it
    // themselves.
    internal fun safeStringArg(arguments: JsonObject, name: String): String? =
        (arguments[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.takeIf { it.isNotBlank() }

    // ---- Workflows ----

    internal suspend fun listWorkflows(): IpekMcpAuthoringResult {
        // first() takes the current snapshot of the observed list and suspends until the
        // repository emits one.
        val workflows = workflowRepository().observeWorkflows().first()
        val root = currentProjectFolder()
        // Workflows are sorted case-insensitively by name, and toSummary runs a full validation
        // per workflow, so the cost of this call grows with the number of workflows.
        return IpekMcpAuthoringResult(
            ok = true,
            message = if (workflows.isEmpty()) "The open project has no workflows." else "${workflows.size} workflow(s).",
            workflows = workflows.sortedBy { it.name.lowercase() }.map { it.toSummary(root) },
            nextActions = listOf("get_workflow_design", "create_workflow"),
        )
    }

    internal suspend fun getWorkflowDesign(arguments: JsonObject, responseView: String): IpekMcpAuthoringResult {
        val workflow = requireWorkflow(arguments)
        val root = currentProjectFolder()
        // Validation is computed once and shared by the outline builder and the returned result.
        val validation = validation(workflow, root)
        // An absent or empty workerIds leaves the outline unrestricted; if any given id is missing
        // from the workflow, the call fails with worker_not_found listing every unknown id, not
        // just the first.
        val selection = stringList(arguments, "workerIds").takeIf { it.isNotEmpty() }?.let { ids ->
            ids.filter { id -> workflow.workers.none { it.id == id } }.takeIf { it.isNotEmpty() }?.let {
                throw IpekMcpAuthoringException("Unknown worker id(s): ${it.joinToString()}.", "worker_not_found", workflow.id)
            }
            IpekMcpWorkflowSelection.of(workflow, ids.toSet())
        }
        // A failing run-summary provider is swallowed to null, so the design still loads without
        // last-run data.
        val runSummary = runCatching { lastSuccessfulRunSummaryProvider(workflow.id) }.getOrNull()
        // The outline builder asks for version facts per plugin id; without an inspector, or when
        // the inspector throws, it gets null for that plugin.
        val outline = IpekMcpWorkflowOutlineBuilder(workerTypeRegistry, safeProjection) { pluginId ->
            workerInspector?.let { inspector -> runCatching { inspector.versionFacts(pluginId) }.getOrNull() }
        }
            .build(workflow, validation, runSummary, root, selection)
        // compact and full add the inspection: run plan, input sources, routes, exclusive groups
        // and itemization ports, over the compacted workflow.
        val inspection = if (responseView == "outline") null else {
            // Only non-outline views read the workflow's pinned artifacts from the repository and
            // resolve inputs; the outline view skips both.
            WorkflowInputResolver(workerTypeRegistry)
                .resolve(workflow, root, workflowRepository().findPinnedArtifacts(workflow.id))
                .toMcpInspection(workflow, safeProjection.encodeInspection(workflow), workerTypeRegistry, runSummary = runSummary)
        }
        // The full projection is always encoded here; forResponseView later drops it for the
        // outline and compact views.
        return IpekMcpAuthoringResult(
            ok = true,
            message = "Workflow '${workflow.name}': ${workflow.workers.size} worker(s), " +
                "${workflow.connections.size} connection(s), ${workflow.controls.size} control(s).",
            responseView = responseView,
            workflowId = workflow.id,
            workflowRevision = workflow.mcpRevisionToken(),
            workflow = safeProjection.encode(workflow),
            outline = outline,
            inspection = inspection,
            validation = validation,
            nextActions = listOf("apply_workflow_patch", "validate_workflow_design"),
        )
    }

    internal suspend fun validateWorkflowDesign(arguments: JsonObject): IpekMcpAuthoringResult {
        val workflow = requireWorkflow(arguments)
        // Installed versions load on demand: after a start the workflow's workers are loaded first.
        workflow.workers.forEach { workerPluginManager?.getOrLoadPlugin(it.workerTypeId) }
        val validation = validation(workflow, currentProjectFolder())
        // ok stays true even when the workflow is invalid; validity is reported through the
        // validation block and the suggested next actions (run_workflow only when valid).
        return IpekMcpAuthoringResult(
            ok = true,
            message = if (validation.valid) "Workflow '${workflow.name}' is valid." else
                "Workflow '${workflow.name}' has ${validation.errors} error(s).",
            workflowId = workflow.id,
            workflowRevision = workflow.mcpRevisionToken(),
            validation = validation,
            nextActions = if (validation.valid) listOf("run_workflow") else listOf("get_workflow_design", "apply_workflow_patch"),
        )
    }

    // Writes straight to the repository rather than through mutate, so no revision check or run
    // lock applies to a new workflow.
    internal suspend fun createWorkflow(arguments: JsonObject): IpekMcpAuthoringResult {
        val repo = workflowRepository()
        // Trimmed after requireString, which has already rejected absent and blank names.
        val requested = requireString(arguments, "name").trim()
        val existing = repo.observeWorkflows().first().map { it.name }
        // Matching is exact and case-sensitive: with Report and Report 2 taken, Report becomes
        // Report 3, while report would be kept as is.
        val name = uniqueName(requested, existing)
        // Only name and description are set; the id and the other fields come from the Workflow
        // constructor's defaults.
        val workflow = Workflow(name = name, description = safeStringArg(arguments, "description").orEmpty())
        repo.saveWorkflow(workflow)
        // The change signal fires only after the save, so listeners re-reading the repository see
        // the new workflow.
        mutationSignal?.notifyWorkflowChanged(workflow.id)
        return IpekMcpAuthoringResult(
            ok = true,
            message = if (name == requested) "Created workflow '$name'." else
                "Created workflow '$name' ('$requested' was taken).",
            workflowId = workflow.id,
            workflowRevision = workflow.mcpRevisionToken(),
            nextActions = listOf("add_worker_to_workflow", "apply_workflow_patch"),
        )
    }

    // Like the other single-edit delegates, this runs the patch op of the same name through
    // singleOperation, so expectedWorkflowRevision, dryRun and the run lock all apply.
    internal suspend fun updateWorkflowMetadata(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("update_workflow_metadata", arguments)

    internal suspend fun deleteWorkflow(arguments: JsonObject): IpekMcpAuthoringResult {
        val repo = workflowRepository()
        val workflow = requireWorkflow(arguments)
        // The run lock is checked before any automation is touched or anything is deleted.
        refuseWhileRunning(workflow.id)
        // A workflow used by an active automation is deleted only when unpublishAutomations is
        // exactly true; absent, false or non-boolean values fail with automation_reference and
        // nothing changes.
        if (hasActiveAutomationReference(workflow.id)) {
            if (booleanArg(arguments, "unpublishAutomations") != true) {
                throw IpekMcpAuthoringException(
                    "Workflow '${workflow.name}' is used by an active automation. Call again with " +
                        "unpublishAutomations=true to unpublish it together with the workflow.",
                    "automation_reference",
                    workflow.id,
                )
            }
            // Automations are unpublished before the delete; if the delete then throws, the
            // unpublishing has already happened.
            onAutomationUnpublished(workflow.id, workflow.name)
        }
        repo.deleteWorkflow(workflow.id)
        mutationSignal?.notifyWorkflowChanged(workflow.id)
        return IpekMcpAuthoringResult(
            ok = true,
            message = "Deleted workflow '${workflow.name}'.",
            workflowId = workflow.id,
        )
    }

    internal suspend fun setWorkflowRunStart(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("set_workflow_run_start", arguments)

    internal suspend fun applyWorkflowPatch(arguments: JsonObject): IpekMcpAuthoringResult {
        // operations must be a JSON array whose every element is an object; anything else fails
        // with invalid_arguments before the workflow is loaded.
        val operations = (arguments["operations"] as? JsonArray)
            ?.map { it as? JsonObject ?: throw IllegalArgumentException("Every operation must be an object.") }
            ?: throw IllegalArgumentException("apply_workflow_patch requires operations, an array of {op, ...}.")
        // Between 1 and MaxPatchOperations (100) operations; 101 are rejected as a whole.
        require(operations.isNotEmpty()) { "operations must not be empty." }
        require(operations.size <= MaxPatchOperations) { "At most $MaxPatchOperations operations per patch." }
        // Every operation applies to an in-memory copy inside mutate and the result is saved once
        // at the end, so any failing operation throws before the save and none of the earlier ones
        // persist.
        return mutate(arguments, "apply_workflow_patch") { workflow, root ->
            val refs = linkedMapOf<String, String>()
            // Each operation sees the workflow as left by the previous one, so order matters: a
            // connect must follow the adds it refers to.
            var current = workflow
            val results = operations.mapIndexed { index, operation ->
                val raw = safeStringArg(operation, "op") ?: throw IllegalArgumentException("operations[$index] has no op.")
                val op = LegacyPatchOperationAliases[raw] ?: raw
                // Refs are resolved before the operation runs, so a ref is usable only from the
                // next operation on, not inside the one that defines it.
                val applied = try {
                    applyOperation(op, resolveRefs(operation, refs), current, root)
                } catch (error: IllegalArgumentException) {
                    throw IllegalArgumentException("operations[$index] $op: ${error.message}", error)
                }
                // Any op whose result carries a workerId records the ref, not only add_worker: a
                // ref on connect_workers maps to the target worker and one on update_worker to
                // that worker.
                safeStringArg(operation, "ref")?.let { ref -> applied.result.workerId?.let { refs[ref] = it } }
                current = applied.workflow
                // applyOperation always reports index 0; the real position in the patch is set
                // here.
                applied.result.copy(index = index)
            }
            current to results
        }
    }

    // ---- Workers ----

    internal suspend fun addWorkerToWorkflow(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("add_worker", arguments)

    internal suspend fun addWorkerFromTemplate(arguments: JsonObject): IpekMcpAuthoringResult {
        val templateId = requireString(arguments, "templateId")
        // The template is read outside mutate, so an unknown id fails with template_not_found
        // before the workflow is loaded.
        val template = templateRepository().getTemplateById(templateId)
            ?: throw IpekMcpAuthoringException("Worker template not found: $templateId", "template_not_found")
        // Loads the template's worker type so the registry knows it before validation inside
        // mutate; the returned type is not used.
        ensureLoaded(template.workerTypeId)
        // A config that does not match WorkerConfig throws a serialization error, reported as
        // invalid_arguments.
        val config = json.decodeFromString(WorkerConfig.serializer(), template.configJson)
        return mutate(arguments, "add_worker_from_template") { workflow, _ ->
            val instance = WorkerInstance(
                workerTypeId = template.workerTypeId,
                config = config.copy(outputFolderName = uniqueOutputFolder(config.outputFolderName, workflow)),
                displayName = safeStringArg(arguments, "displayName") ?: template.displayName,
                workerPluginId = template.workerPluginId,
                workerVersion = template.workerVersion,
                schemaHash = template.schemaHash,
            )
            // The output folder is made unique against the workflow as mutate reloaded it; the
            // position comes from x/y or the next free column to the right.
            val updated = placeWorker(workflow.copy(workers = workflow.workers + instance), instance.id, arguments)
            updated to listOf(
                IpekMcpPatchOperationResult(0, "add_worker_from_template", "Added '${instance.effectiveDisplayName}' from template '${template.templateName}'.", workerId = instance.id),
            )
        }
    }

    internal suspend fun addStaticSourceNode(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("add_static_source_node", arguments)

    internal suspend fun updateWorker(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("update_worker", arguments)

    internal suspend fun removeWorker(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("remove_worker", arguments)

    internal suspend fun switchWorkerVersion(arguments: JsonObject): IpekMcpAuthoringResult {
        val workerId = requireString(arguments, "workerId")
        val version = requireInt(arguments, "version")
        val workflow = requireWorkflow(arguments)
        // Looked up once outside mutate only to learn the plugin id for loading; mutate reloads
        // the workflow and looks the worker up again.
        val worker = workflow.workers.firstOrNull { it.id == workerId }
            ?: throw IpekMcpAuthoringException("Worker not found: $workerId", "worker_not_found", workflow.id)
        // The target version is loaded before any edit, so a missing version fails with
        // worker_type_not_found and nothing changes.
        ensureLoaded(WorkerVersionKey.runtimeId(worker.workerPluginId, version))
        return mutate(arguments, "switch_worker_version") { current, _ ->
            val target = current.workers.firstOrNull { it.id == workerId }
                ?: throw IpekMcpAuthoringException("Worker not found: $workerId", "worker_not_found", current.id)
            // A worker without a version is reported as unversioned in the message.
            val previous = target.workerVersion
            // Only the named worker changes; switchedTo also keeps the config per version.
            current.copy(workers = current.workers.map { if (it.id == workerId) it.switchedTo(version) else it }) to listOf(
                IpekMcpPatchOperationResult(
                    0,
                    "switch_worker_version",
                    "Switched '${target.effectiveDisplayName}' from ${previous?.let { "v$it" } ?: "unversioned"} to v$version.",
                    workerId = workerId,
                ),
            )
        }
    }

    internal suspend fun migrateWorkflowsToVersion(arguments: JsonObject): IpekMcpAuthoringResult {
        val pluginId = requireString(arguments, "pluginId")
        val toVersion = requireInt(arguments, "toVersion")
        // Only a literal true makes this a dry run; a dry run also skips loading the target
        // version and the run check.
        val dryRun = booleanArg(arguments, "dryRun") == true
        // An empty or absent workflowIds means every workflow of the project.
        val onlyIds = stringList(arguments, "workflowIds").toSet()
        val repo = workflowRepository()
        if (!dryRun) ensureLoaded(WorkerVersionKey.runtimeId(pluginId, toVersion))
        val entries = mutableListOf<IpekMcpWorkflowMigrationEntry>()
        val skipped = mutableListOf<IpekMcpWorkflowMigrationSkip>()
        val fromVersions = sortedSetOf<Int>()
        for (workflow in repo.observeWorkflows().first()) {
            if (onlyIds.isNotEmpty() && workflow.id !in onlyIds) continue
            // A worker with no version also counts, because null differs from toVersion; it is
            // moved but adds nothing to fromVersions.
            val workers = workflow.workers.filter { it.workerPluginId == pluginId && it.workerVersion != toVersion }
            if (workers.isEmpty()) continue
            // A workflow held by a run is skipped and listed, not failed, when applying; a dry run
            // lists it among the entries instead.
            if (!dryRun && isWorkflowAccessAllowed(workflow.id)) {
                skipped += IpekMcpWorkflowMigrationSkip(workflow.id, workflow.name, "a run is using this workflow")
                continue
            }
            // e.g. workers at v1, v1 and v3 give [1, 3]; the sorted set then merges these across
            // workflows.
            val versions = workers.mapNotNull { it.workerVersion }.distinct().sorted()
            fromVersions += versions
            entries += IpekMcpWorkflowMigrationEntry(workflow.id, workflow.name, versions, workers.map { it.id })
            if (!dryRun) {
                // The transform re-filters the repository's current copy rather than reusing the
                // snapshot's workers; no revision check applies here.
                repo.updateWorkflow(workflow.id) { current ->
                    current.copy(
                        workers = current.workers.map {
                            if (it.workerPluginId == pluginId && it.workerVersion != toVersion) it.switchedTo(toVersion) else it
                        },
                        updatedAt = System.currentTimeMillis(),
                    )
                }
                mutationSignal?.notifyWorkflowChanged(workflow.id)
            }
        }
        // applied is false both for a dry run and when no workflow had a worker to move.
        val migration = IpekMcpWorkflowMigration(
            pluginId = pluginId,
            toVersion = toVersion,
            fromVersions = fromVersions.toList(),
            workflowCount = entries.size,
            workerCount = entries.sumOf { it.workerIds.size },
            dryRun = dryRun,
            applied = !dryRun && entries.isNotEmpty(),
            workflows = entries,
            skipped = skipped,
        )
        // ok is true even when every candidate workflow was skipped; the skips appear in
        // migration.skipped.
        return IpekMcpAuthoringResult(
            ok = true,
            message = when {
                entries.isEmpty() -> "No workflow uses $pluginId at another version than v$toVersion."
                dryRun -> "Would move ${migration.workerCount} worker(s) in ${entries.size} workflow(s) to v$toVersion."
                else -> "Moved ${migration.workerCount} worker(s) in ${entries.size} workflow(s) to v$toVersion."
            },
            dryRun = dryRun,
            migration = migration,
        )
    }

    // ---- Connections and bindings ----

    internal suspend fun connectWorkers(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("connect_workers", arguments)

    internal suspend fun disconnectWorkers(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("disconnect_workers", arguments)

    internal suspend fun bindInputSources(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("bind_input_sources", arguments)

    internal suspend fun clearInputBinding(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("clear_input_binding", arguments)

    // ---- Canvas ----

    internal suspend fun updateWorkerCanvasPosition(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("update_worker_canvas_position", arguments)

    internal suspend fun updateCanvasItemPosition(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("update_canvas_item_position", arguments)

    internal suspend fun removeCanvasItem(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("remove_canvas_item", arguments)

    internal suspend fun updateWorkflowCanvasView(arguments: JsonObject): IpekMcpAuthoringResult =
        singleOperation("update_workflow_canvas_view", arguments)

    // ---- Templates ----

    internal suspend fun listWorkerTemplates(): IpekMcpAuthoringResult {
        // Newest first, by creation time.
        val templates = templateRepository().observeTemplates().first().sortedByDescending { it.createdAt }
        return IpekMcpAuthoringResult(
            ok = true,
            message = if (templates.isEmpty()) "No worker templates saved." else "${templates.size} worker template(s).",
            templates = templates.map {
                // Mirrors the stored template's fields one to one; the config JSON is not
                // returned.
                IpekMcpWorkerTemplateSummary(
                    id = it.id,
                    templateName = it.templateName,
                    workerTypeId = it.workerTypeId,
                    displayName = it.displayName,
                    workerPluginId = it.workerPluginId,
                    workerVersion = it.workerVersion,
                    schemaHash = it.schemaHash,
                    createdAt = it.createdAt,
                )
            },
            nextActions = listOf("add_worker_from_template"),
        )
    }

    internal suspend fun listWorkflowTemplates(): IpekMcpAuthoringResult {
        // Newest first, by creation time.
        val templates = workflowTemplateRepository().observeTemplates().first().sortedByDescending { it.createdAt }
        return IpekMcpAuthoringResult(
            ok = true,
            message = if (templates.isEmpty()) "No workflow templates saved." else "${templates.size} workflow template(s).",
            workflowTemplates = templates.map {
                // Only counts and descriptive fields are returned, not the stored workflow JSON.
                IpekMcpWorkflowTemplateSummary(it.id, it.templateName, it.description, it.workerCount, it.connectionCount, it.createdAt)
            },
            nextActions = listOf("apply_workflow_template"),
        )
    }

    internal suspend fun saveWorkerTemplate(arguments: JsonObject): IpekMcpAuthoringResult {
        val workflow = requireWorkflow(arguments)
        val workerId = requireString(arguments, "workerId")
        // The worker must belong to the named workflow; the workflow itself is not changed or
        // locked.
        val worker = workflow.workers.firstOrNull { it.id == workerId }
            ?: throw IpekMcpAuthoringException("Worker not found: $workerId", "worker_not_found", workflow.id)
        // The name defaults to the worker's effective display name, while displayName copies the
        // raw value, which may be null; the whole config, parameters and output folder included,
        // is stored as JSON.
        val template = WorkerTemplate(
            templateName = safeStringArg(arguments, "templateName") ?: worker.effectiveDisplayName,
            workerTypeId = worker.workerTypeId,
            displayName = worker.displayName,
            configJson = json.encodeToString(WorkerConfig.serializer(), worker.config),
            workerPluginId = worker.workerPluginId,
            workerVersion = worker.workerVersion,
            schemaHash = worker.schemaHash,
        )
        // Needs an open project, since the worker template repository comes from it.
        templateRepository().saveTemplate(template)
        return IpekMcpAuthoringResult(
            ok = true,
            message = "Saved worker template '${template.templateName}'.",
            workflowId = workflow.id,
            workerId = workerId,
            templates = listOf(
                IpekMcpWorkerTemplateSummary(
                    template.id, template.templateName, template.workerTypeId, template.displayName,
                    template.workerPluginId, template.workerVersion, template.schemaHash, template.createdAt,
                ),
            ),
        )
    }

    internal suspend fun deleteWorkerTemplate(arguments: JsonObject): IpekMcpAuthoringResult {
        val templateId = requireString(arguments, "templateId")
        val repo = templateRepository()
        // Looking the template up first gives template_not_found for an unknown id and the name
        // for the message.
        val template = repo.getTemplateById(templateId)
            ?: throw IpekMcpAuthoringException("Worker template not found: $templateId", "template_not_found")
        repo.deleteTemplate(templateId)
        return IpekMcpAuthoringResult(ok = true, message = "Deleted worker template '${template.templateName}'.")
    }

    internal suspend fun saveWorkflowTemplate(arguments: JsonObject): IpekMcpAuthoringResult {
        val workflow = requireWorkflow(arguments)
        // Exports the workflow as a portable local-template package; clearLocalCredentials
        // defaults to true when absent or not a boolean.
        val export = WorkflowPackageExporter(workerTypeRegistry).exportPackage(
            workflow = workflow,
            packageMode = PackageMode.LOCAL_TEMPLATE,
            sourceDir = currentProjectFolder(),
            options = WorkflowExportOptions(clearLocalCredentials = booleanArg(arguments, "clearLocalCredentials") ?: true),
        )
        // Only the first export error is reported, and nothing is saved.
        if (!export.hasNoErrors) {
            throw IpekMcpAuthoringException("The workflow cannot be saved as a template: ${export.errors.first()}", "template_export_failed", workflow.id)
        }
        val portable = export.portable
        // Name and description default to the workflow's; the stored counts come from the portable
        // form, not from the live workflow.
        val template = WorkflowTemplate(
            templateName = safeStringArg(arguments, "templateName") ?: workflow.name,
            description = safeStringArg(arguments, "description") ?: workflow.description,
            workflowJson = json.encodeToString(PortableWorkflow.serializer(), portable),
            workerCount = portable.workers.size,
            connectionCount = portable.connections.size,
            requiredWorkersJson = json.encodeToString(
                ListSerializer(WorkflowPackageWorkerDependency.serializer()),
                portable.workers.map {
                    // A worker without a version is recorded with version 0 and a missing display
                    // name as empty text.
                    WorkflowPackageWorkerDependency(
                        pluginId = it.pluginId,
                        version = it.version ?: 0,
                        schemaHash = it.schemaHash,
                        displayName = it.displayName.orEmpty(),
                    )
                },
            ),
        )
        workflowTemplateRepository().saveTemplate(template)
        // Only the first export warning, if any, is appended to the message.
        return IpekMcpAuthoringResult(
            ok = true,
            message = "Saved workflow template '${template.templateName}'" +
                export.warnings.firstOrNull()?.let { " ($it)" }.orEmpty() + ".",
            workflowId = workflow.id,
            workflowTemplates = listOf(
                IpekMcpWorkflowTemplateSummary(template.id, template.templateName, template.description, template.workerCount, template.connectionCount, template.createdAt),
            ),
        )
    }

    /** Adds the template's workers, connections and controls to the workflow named by workflowId. */
    internal suspend fun applyWorkflowTemplate(arguments: JsonObject): IpekMcpAuthoringResult {
        val templateId = requireString(arguments, "templateId")
        val template = workflowTemplateRepository().getTemplateById(templateId)
            ?: throw IpekMcpAuthoringException("Workflow template not found: $templateId", "template_not_found")
        // A template whose JSON no longer decodes fails with template_unreadable before the
        // workflow is loaded.
        val portable = runCatching { json.decodeFromString(PortableWorkflow.serializer(), template.workflowJson) }
            .getOrElse { throw IpekMcpAuthoringException("Workflow template is unreadable: ${it.message}", "template_unreadable") }
        // Each versioned worker is loaded best effort and failures are ignored, so a missing
        // version surfaces later through the importer or validation; unversioned workers are not
        // loaded here.
        portable.workers.forEach { worker ->
            worker.version?.let { version -> runCatching { ensureLoaded(WorkerVersionKey.runtimeId(worker.pluginId, version)) } }
        }
        val repo = workflowRepository()
        // The import merges into the workflow as mutate loaded it, so the template adds to what is
        // there rather than replacing it.
        return mutate(arguments, "apply_workflow_template") { workflow, root ->
            val materialized = WorkflowImporter().importWorkflow(
                WorkflowMaterializationRequest(
                    portable = portable,
                    current = workflow,
                    projectRoot = root,
                    resolvePinnedRefs = { refs ->
                        repo.resolvePinnedArtifacts(refs).map { it.toRef() }.toSet()
                    },
                ),
            )
            // Only the first import error is reported; throwing inside mutate means nothing is
            // saved.
            if (!materialized.isSuccessful) {
                throw IpekMcpAuthoringException(materialized.errors.first(), "template_apply_failed", workflow.id)
            }
            materialized.workflow to listOf(
                IpekMcpPatchOperationResult(
                    0,
                    "apply_workflow_template",
                    "Added ${materialized.addedWorkerIds.size} worker(s) from '${template.templateName}'" +
                        materialized.warnings.firstOrNull()?.let { " ($it)" }.orEmpty() + ".",
                ),
            )
        }
    }

    internal suspend fun deleteWorkflowTemplate(arguments: JsonObject): IpekMcpAuthoringResult {
        val templateId = requireString(arguments, "templateId")
        val repo = workflowTemplateRepository()
        val template = repo.getTemplateById(templateId)
            ?: throw IpekMcpAuthoringException("Workflow template not found: $templateId", "template_not_found")
        // Deletes by id only after the lookup above has confirmed the template exists.
        repo.deleteTemplate(templateId)
        return IpekMcpAuthoringResult(ok = true, message = "Deleted workflow template '${template.templateName}'.")
    }

    // ---- Routing ----

    internal suspend fun routeListFields(arguments: JsonObject): IpekMcpAuthoringResult {
        val facts = editor.factDefinitions()
        val routing = buildJsonObject {
            putJsonArray("facts") {
                facts.forEach { fact ->
                    add(buildJsonObject {
                        // The fact: prefix is stripped, so a key of fact:size becomes the operand
                        // {type: artifactFact, fact: size}.
                        put("operand", buildJsonObject { put("type", "artifactFact"); put("fact", fact.key.removePrefix("fact:")) })
                        put("label", fact.label)
                        put("valueType", fact.valueType.name)
                        putJsonArray("operators") { fact.clauses.forEach { add(JsonPrimitive(it.name)) } }
                    })
                }
            }
        }
        // workflowId is only echoed back; it is neither required nor checked, since the facts do
        // not depend on a workflow.
        return IpekMcpAuthoringResult(
            ok = true,
            message = "${facts.size} artifact fact(s) a route path can test.",
            workflowId = safeStringArg(arguments, "workflowId"),
            routing = routing,
            nextActions = listOf("route_list_sources", "route_preview_decision"),
        )
    }

    internal suspend fun routeListSources(arguments: JsonObject): IpekMcpAuthoringResult {
        val workflow = requireWorkflow(arguments)
        // With a routeId the editor judges each source against that route; without one, against a
        // route not yet added.
        val routeId = safeStringArg(arguments, "routeId")
        val sources = editor.buildSourceOptions(workflow, workflowRepository().findPinnedArtifacts(workflow.id), routeId)
        val routing = buildJsonObject {
            putJsonArray("sources") {
                sources.forEach { source ->
                    add(buildJsonObject {
                        // Encoded with the same serializer decodeSource ends in, so a listed
                        // decisionSource can be passed back to add_route or previewSource as is.
                        put("decisionSource", json.encodeToJsonElement(RouteDecisionSource.serializer(), source.ref))
                        put("category", source.category)
                        put("label", source.label)
                        put("provenance", source.provenance)
                        put("artifactKind", source.artifactKind.name)
                        put("cardinality", source.cardinality.name)
                        put("available", source.available)
                        // reason appears only when the editor gave one, normally for sources that
                        // are not available.
                        if (source.reason.isNotBlank()) put("reason", source.reason)
                    })
                }
            }
        }
        return IpekMcpAuthoringResult(
            ok = true,
            message = "${sources.count { it.available }} of ${sources.size} source(s) can decide " +
                (routeId?.let { "route $it" } ?: "a new route") + ".",
            workflowId = workflow.id,
            controlId = routeId,
            workflowRevision = workflow.mcpRevisionToken(),
            routing = routing,
        )
    }

    internal suspend fun routeGetDecision(arguments: JsonObject): IpekMcpAuthoringResult {
        val workflow = requireWorkflow(arguments)
        val routeId = requireString(arguments, "routeId")
        val runId = requireString(arguments, "runId")
        // The decision is explained from the project's run data, so a project folder is required
        // even though the workflow was found.
        val root = currentProjectFolder() ?: throw noProject()
        val record = editor.explainRouteDecision(workflow, root, runId, routeId)
        return IpekMcpAuthoringResult(
            ok = true,
            message = "Route '${record.routeLabel}' took path ${record.selectedPathId} in $runId.",
            workflowId = workflow.id,
            controlId = routeId,
            routing = json.encodeToJsonElement(RouteDecisionRecord.serializer(), record),
        )
    }

    /**
     * Evaluates a route (the stored one, or a draft passed as route) against the artifacts it
     * would read now. previewSource replaces the route's decision source for the preview only.
     */
    internal suspend fun routePreviewDecision(arguments: JsonObject): IpekMcpAuthoringResult {
        val workflow = requireWorkflow(arguments)
        val root = currentProjectFolder() ?: throw noProject()
        // An id that names a control other than a route also fails with route_not_found.
        val stored = safeStringArg(arguments, "routeId")?.let { routeId ->
            workflow.controls.firstOrNull { it.id == routeId } as? WorkflowControl.Route
                ?: throw IpekMcpAuthoringException("Route not found: $routeId", "route_not_found", workflow.id)
        }
        val draft = (arguments["route"] as? JsonObject)?.let { decodeRoute(it) }
        // A draft route wins over the stored one; previewSource then replaces only the decision
        // source, and the change is never saved.
        val route = (draft ?: stored ?: throw IllegalArgumentException("route_preview_decision requires routeId or route."))
            .let { base -> (arguments["previewSource"] as? JsonObject)?.let { base.copy(decisionSource = decodeSource(it)) } ?: base }
        val pinned = workflowRepository().findPinnedArtifacts(workflow.id)
        // exists tells the editor whether the route is stored or only a draft.
        val outcome = editor.dryRunRoute(workflow, route, root, pinned, exists = stored != null)
        // Only a ready outcome carries a snapshot; waiting, unavailable, failed or contract
        // outcomes become route_source_unavailable with the outcome's description.
        val snapshot = (outcome as? RouteOutcome.RouteReady)?.snapshot
            ?: throw IpekMcpAuthoringException(
                "The route cannot decide now: ${outcome.describe()}",
                "route_source_unavailable",
                workflow.id,
                listOf("route_list_sources", "pin_output_artifact"),
            )
        // Evaluates every path, not just up to the first match, so the returned record can show
        // each path's result.
        return when (val decision = RouteEvaluator2().evaluateRoute(route, snapshot.toRecord(), evaluateAllPaths = true)) {
            is PathOutcome.Failed -> throw IpekMcpAuthoringException(
                "The route's predicates cannot be evaluated: ${decision.code.name}: ${decision.safeDetail}",
                "route_predicate_failed",
                workflow.id,
            )
            is PathOutcome.Selected -> {
                // The record is built with the current time and returned without being stored.
                val record = RouteDecisionRecorder().createRecord(route, snapshot, decision, System.currentTimeMillis())
                // Falls back to the path id when the selected path is missing from the route's
                // paths.
                val label = route.paths.firstOrNull { it.id == decision.selectedPathId }?.label ?: decision.selectedPathId
                IpekMcpAuthoringResult(
                    ok = true,
                    message = "Route '${route.name}' would take path '$label'.",
                    workflowId = workflow.id,
                    controlId = route.id,
                    dryRun = true,
                    routing = json.encodeToJsonElement(RouteDecisionRecord.serializer(), record),
                )
            }
        }
    }

    internal suspend fun routeListExclusiveInputGroups(arguments: JsonObject): IpekMcpAuthoringResult {
        val workflow = requireWorkflow(arguments)
        val routeId = safeStringArg(arguments, "routeId")
        // Without routeId every route of the workflow is covered; with one, only that route.
        val routes = workflow.controls.filterIsInstance<WorkflowControl.Route>()
            .filter { routeId == null || it.id == routeId }
        if (routeId != null && routes.isEmpty()) {
            throw IpekMcpAuthoringException("Route not found: $routeId", "route_not_found", workflow.id)
        }
        val planner = ExclusiveGroupPlanner(workerTypeRegistry)
        // Candidates come from the planner per route; existing groups are limited to the routes
        // listed.
        val candidates = routes.flatMap { route -> planner.planGroups(workflow, route.id) }
        val existing = workflow.exclusiveInputGroups.filter { group -> routes.any { it.id == group.routeId } }
        val routing = buildJsonObject {
            put("groups", json.encodeToJsonElement(ListSerializer(WorkflowExclusiveInputGroup.serializer()), existing))
            putJsonArray("candidates") {
                candidates.forEach { candidate ->
                    add(buildJsonObject {
                        put("routeId", candidate.routeId)
                        put("joinId", candidate.joinId)
                        put("targetWorkerId", candidate.targetWorkerId)
                        put("targetInputPortId", candidate.targetInputPortId)
                        put("sources", json.encodeToJsonElement(ListSerializer(OutputPortRef.serializer()), candidate.sources))
                        // Matches by target worker and input port only, so a group of another
                        // route on the same port also counts.
                        put("alreadyGrouped", existing.any {
                            it.targetWorkerId == candidate.targetWorkerId && it.targetInputPortId == candidate.targetInputPortId
                        })
                    })
                }
            }
        }
        // Suggests apply_workflow_patch only when there is at least one candidate.
        return IpekMcpAuthoringResult(
            ok = true,
            message = "${existing.size} exclusive input group(s), ${candidates.size} candidate(s).",
            workflowId = workflow.id,
            controlId = routeId,
            routing = routing,
            nextActions = if (candidates.isEmpty()) emptyList() else listOf("apply_workflow_patch"),
        )
    }

    // ---- Edit machinery ----

    private class AppliedOperation(val workflow: Workflow, val result: IpekMcpPatchOperationResult)

    /** Runs one patch operation as its own tool call, with the tool's arguments as the operation. */
    private suspend fun singleOperation(op: String, arguments: JsonObject): IpekMcpAuthoringResult =
        mutate(arguments, op) { workflow, root ->
            val applied = applyOperation(op, arguments, workflow, root)
            /**
             * The whole argument object is the operation, so workflowId, dryRun and similar keys
             * reach applyOperation too, which ignores them.
             */
            applied.workflow to listOf(applied.result)
        }

    /**
     * Loads the workflow named by workflowId, checks the expected revision and the run lock, applies
     * [edit], and saves the outcome unless dryRun is set. Nothing is saved when [edit] throws.
     */
    private suspend fun mutate(
        arguments: JsonObject,
        toolName: String,
        edit: suspend (Workflow, File?) -> Pair<Workflow, List<IpekMcpPatchOperationResult>>,
    ): IpekMcpAuthoringResult {
        // The repository is resolved first, so a missing project fails before any argument is
        // checked.
        val repo = workflowRepository()
        val workflow = requireWorkflow(arguments)
        val expected = safeStringArg(arguments, "expectedWorkflowRevision")
        val revision = workflow.mcpRevisionToken()
        // Compares revision tokens as plain strings; omitting expectedWorkflowRevision skips the
        // check entirely.
        if (expected != null && expected != revision) {
            throw IpekMcpAuthoringException(
                "Workflow '${workflow.name}' changed since revision $expected (now $revision). Read it again with get_workflow_design.",
                "stale_revision",
                workflow.id,
                listOf("get_workflow_design"),
            )
        }
        val dryRun = booleanArg(arguments, "dryRun") == true
        // A dry run skips the run lock, so edits can be previewed while a run holds the workflow.
        if (!dryRun) refuseWhileRunning(workflow.id)
        val root = currentProjectFolder()
        val (edited, operations) = edit(workflow, root)
        // The id is forced back to the loaded workflow's, so an edit such as a template import
        // cannot change it, and updatedAt is stamped on every edit, previews included.
        val updated = edited.copy(id = workflow.id, updatedAt = System.currentTimeMillis())
        // A workflow with no workers and no controls skips basic validation; a failure there
        // becomes IllegalArgumentException, so invalid_arguments, and nothing is saved.
        if (updated.workers.isNotEmpty() || updated.controls.isNotEmpty()) {
            updated.validateBasic().onFailure { throw IllegalArgumentException(it.message, it) }
        }
        // Full validation never blocks the save; an invalid workflow is saved and its issues
        // returned.
        val validation = validation(updated, root)
        val destructive = operations.any { it.destructive }
        // The preview reports the unchanged revision as workflowRevision, so that token can be
        // sent as expectedWorkflowRevision on the real call, and the edited one as
        // previewWorkflowRevision.
        if (dryRun) {
            return IpekMcpAuthoringResult(
                ok = true,
                message = "Preview of $toolName: ${operations.size} operation(s); nothing was saved.",
                workflowId = workflow.id,
                workerId = operations.singleOrNull()?.workerId,
                controlId = operations.singleOrNull()?.controlId,
                workflowRevision = revision,
                previewWorkflowRevision = updated.mcpRevisionToken(),
                dryRun = true,
                appliedOperations = operations,
                workflow = safeProjection.encode(updated),
                validation = validation,
            )
        }
        // Saved as one write after all operations succeeded.
        repo.saveWorkflow(updated)
        mutationSignal?.notifyWorkflowChanged(workflow.id)
        // A single operation reports its own message; several report a count, noting removals when
        // any operation was destructive.
        return IpekMcpAuthoringResult(
            ok = true,
            message = operations.singleOrNull()?.message
                ?: "Applied ${operations.size} operation(s) to '${updated.name}'" + (if (destructive) " (some removed items)." else "."),
            workflowId = workflow.id,
            workerId = operations.singleOrNull()?.workerId,
            controlId = operations.singleOrNull()?.controlId,
            workflowRevision = updated.mcpRevisionToken(),
            appliedOperations = operations,
            workflow = safeProjection.encode(updated),
            validation = validation,
            nextActions = if (validation.valid) listOf("get_workflow_design") else listOf("validate_workflow_design"),
        )
    }

    private suspend fun applyOperation(op: String, args: JsonObject, workflow: Workflow, root: File?): AppliedOperation {
        // Every result starts at index 0 (applyWorkflowPatch sets the real one), and destructive
        // is decided by the op's name alone.
        fun done(updated: Workflow, message: String, workerId: String? = null, controlId: String? = null, pathIds: List<String> = emptyList()) =
            AppliedOperation(updated, IpekMcpPatchOperationResult(0, op, message, workerId, controlId, pathIds, op in DestructiveOperations))
        return when (op) {
            "update_workflow_metadata" -> {
                // A blank name reads as absent, while description is taken raw from any primitive,
                // so an empty string clears the description.
                val name = safeStringArg(args, "name")?.trim()
                val description = (args["description"] as? JsonPrimitive)?.contentOrNull
                require(name != null || description != null) { "Give name or description." }
                done(workflow.copy(name = name ?: workflow.name, description = description ?: workflow.description), "Updated the workflow's name/description.")
            }
            "add_worker" -> {
                val workerTypeId = requireString(args, "workerTypeId")
                // A bare plugin id resolves to its latest version's runtime type, which is why the
                // instance uses type.id and not the requested id.
                val type = ensureLoaded(workerTypeId)
                // Starts from the schema's declared defaults; fields without a default are left
                // out.
                val defaults = type.schema?.paramFields.orEmpty().mapNotNull { field -> field.defaultParameter()?.let { field.propertyName to it } }.toMap()
                // Given parameters win: defaults {size: 10} plus {size: 20} give {size: 20}.
                val parameters = defaults + parametersArg(args)
                // The output folder is the given name or the slug of the type's display name, made
                // unique in the workflow.
                val instance = WorkerInstance(
                    workerTypeId = type.id,
                    config = WorkerConfig(
                        outputFolderName = uniqueOutputFolder(safeStringArg(args, "outputFolderName") ?: slug(type.displayName), workflow),
                        parameters = parameters,
                    ),
                    displayName = safeStringArg(args, "displayName"),
                )
                // The worker is appended before placement so placeWorker can move its canvas
                // position.
                val updated = placeWorker(workflow.copy(workers = workflow.workers + instance), instance.id, args)
                done(updated, "Added '${instance.displayName ?: type.displayName}' ($workerTypeId).", workerId = instance.id)
            }
            "update_worker" -> {
                val worker = requireWorker(workflow, requireString(args, "workerId"))
                // The output folder is made unique against every other worker, so keeping a
                // worker's own name is allowed.
                val config = worker.config.let { config ->
                    config.copy(
                        outputFolderName = safeStringArg(args, "outputFolderName")?.let { uniqueOutputFolder(it, workflow, except = worker.id) }
                            ?: config.outputFolderName,
                        parameters = if (booleanArg(args, "replaceParameters") == true) parametersArg(args)
                        else config.parameters + parametersArg(args) - stringList(args, "resetParameters").toSet(),
                        executionPolicy = (args["executionPolicy"] as? JsonObject)
                            ?.let { json.decodeFromJsonElement(WorkerExecutionPolicy.serializer(), it) } ?: config.executionPolicy,
                        itemization = (args["itemization"] as? JsonObject)
                            ?.let { json.decodeFromJsonElement(WorkerItemization.serializer(), it) } ?: config.itemization,
                    )
                }
                // A present displayName key always applies: null or blank clears the name, while
                // an absent key keeps the old one.
                val displayName = if (args.containsKey("displayName")) safeStringArg(args, "displayName") else worker.displayName
                val changed = worker.copy(config = config, displayName = displayName)
                done(workflow.copy(workers = workflow.workers.map { if (it.id == worker.id) changed else it }), "Updated '${changed.effectiveDisplayName}'.", workerId = worker.id)
            }
            "remove_worker" -> {
                val worker = requireWorker(workflow, requireString(args, "workerId"))
                // The removal of everything attached is left to deleteWorker; the message is
                // written before it runs, from the removed worker's name.
                done(workflow.deleteWorker(worker.id), "Removed '${worker.effectiveDisplayName}' and everything attached to it.", workerId = worker.id)
            }
            "add_static_source_node" -> {
                val path = requireString(args, "path")
                // kind defaults to file and is matched case-insensitively; any other value fails.
                val folder = when (safeStringArg(args, "kind")?.lowercase() ?: "file") {
                    "file" -> false
                    "folder" -> true
                    else -> throw IllegalArgumentException("kind must be file or folder.")
                }
                val updated = workflow.addCanvasItem(if (folder) CanvasItemKind.STATIC_FOLDER else CanvasItemKind.STATIC_FILE, path, positionArg(args))
                // The new item's id is read from the last canvas item after adding it.
                done(updated, "Placed ${if (folder) "folder" else "file"} '$path' on the canvas (item ${updated.canvasItems.last().id}).")
            }
            "connect_workers", "disconnect_workers" -> {
                // Both workers must exist even to disconnect; ports are only checked when
                // connecting.
                val connection = WorkflowConnection(
                    fromWorkerId = requireWorker(workflow, requireString(args, "fromWorkerId")).id,
                    fromOutputPortId = requireString(args, "fromOutputPortId"),
                    toWorkerId = requireWorker(workflow, requireString(args, "toWorkerId")).id,
                    toInputPortId = requireString(args, "toInputPortId"),
                )
                if (op == "disconnect_workers") {
                    // The connection must already be among the stored connections; otherwise
                    // nothing is removed and the call fails.
                    require(connection in workflow.connections) { "No such connection." }
                    done(workflow.removeConnection(connection), "Disconnected ${connection.describe()}.")
                } else {
                    // Ports are checked first, then the self-loop rule, so a self-connection with
                    // a bad port reports the port.
                    requirePort(connection.fromWorkerId, connection.fromOutputPortId, workflow, output = true)
                    requirePort(connection.toWorkerId, connection.toInputPortId, workflow, output = false)
                    require(connection.fromWorkerId != connection.toWorkerId) { "A worker cannot be connected to itself." }
                    // The result names the target worker, so a ref on connect_workers in a patch
                    // maps to toWorkerId.
                    done(workflow.addConnection(connection), "Connected ${connection.describe()}.", workerId = connection.toWorkerId)
                }
            }
            "bind_input_sources" -> {
                val worker = requireWorker(workflow, requireString(args, "workerId"))
                val port = requireString(args, "inputPortId")
                // The input port is checked against the worker's schema before any source is read.
                requirePort(worker.id, port, workflow, output = false)
                val files = stringList(args, "files")
                val folders = stringList(args, "folders")
                val pins = (args["pinnedArtifacts"] as? JsonArray)?.let {
                    json.decodeFromJsonElement(ListSerializer(PinnedArtifactRef.serializer()), it)
                }.orEmpty()
                // At least one file, folder or pinned artifact is required; blank entries were
                // already dropped by stringList.
                require(files.isNotEmpty() || folders.isNotEmpty() || pins.isNotEmpty()) { "Give files, folders or pinnedArtifacts." }
                // append adds to the existing sources; otherwise the port's binding is replaced by
                // these sources.
                val updated = if (booleanArg(args, "append") == true) workflow.appendDirectInputSources(worker.id, port, files, folders, pins)
                else workflow.bindMixedSources(worker.id, port, files, folders, pins)
                done(updated, "Bound ${files.size + folders.size + pins.size} source(s) to ${worker.effectiveDisplayName}.$port.", workerId = worker.id)
            }
            "clear_input_binding" -> {
                val worker = requireWorker(workflow, requireString(args, "workerId"))
                val port = requireString(args, "inputPortId")
                // Clearing a port with no binding fails instead of doing nothing.
                require(workflow.inputBindings.any { it.workerId == worker.id && it.inputPortId == port }) { "${worker.id}.$port has no binding." }
                done(workflow.removeInputBinding(worker.id, port), "Cleared the binding of ${worker.effectiveDisplayName}.$port.", workerId = worker.id)
            }
            "set_workflow_run_start" -> {
                // An explicit type wins; otherwise a workerId implies worker, a controlId control,
                // and neither workflow. {workerId: w1} therefore starts at w1.
                val type = safeStringArg(args, "type")?.lowercase()
                    ?: safeStringArg(args, "workerId")?.let { "worker" } ?: safeStringArg(args, "controlId")?.let { "control" } ?: "workflow"
                when (type) {
                    "workflow" -> done(workflow.assignRunStart(RunStart.WorkflowStart), "Runs start with the whole workflow.")
                    "worker" -> {
                        val worker = requireWorker(workflow, requireString(args, "workerId"))
                        done(workflow.assignRunStart(RunStart.WorkerStart(worker.id)), "Runs start at '${worker.effectiveDisplayName}'.", workerId = worker.id)
                    }
                    "control" -> {
                        val controlId = requireString(args, "controlId")
                        // A control start goes through the editor, which decides whether the id
                        // names a usable route.
                        done(editor.assignRunStart(workflow, controlId).workflow, "Runs start at route $controlId.", controlId = controlId)
                    }
                    else -> throw IllegalArgumentException("type must be workflow, worker or control.")
                }
            }
            "add_route" -> {
                // kind defaults to condition, is uppercased and must name a RouteKind entry other
                // than JOIN_PATHS; route becomes ROUTE.
                val kind = (safeStringArg(args, "kind") ?: "condition").uppercase().let { name ->
                    RouteKind.entries.firstOrNull { it.name == name && it != RouteKind.JOIN_PATHS }
                        ?: throw IllegalArgumentException("kind must be condition or route.")
                }
                // decisionSource is required and accepts both the stored and the snake-case type
                // names through decodeSource.
                val source = (args["decisionSource"] as? JsonObject)?.let { decodeSource(it) }
                    ?: throw IllegalArgumentException("add_route requires decisionSource.")
                // Absent paths stay null and are left to the editor.
                val paths = (args["paths"] as? JsonArray)?.let { json.decodeFromJsonElement(ListSerializer(RoutePath.serializer()), it) }
                // allowUnconnected = true is passed here, as in every editor edit this service
                // makes.
                val result = editor.addRoute(
                    workflow = workflow,
                    kind = kind,
                    source = source,
                    paths = paths,
                    routeId = safeStringArg(args, "routeId"),
                    joinId = safeStringArg(args, "joinId"),
                    name = safeStringArg(args, "name"),
                    routePosition = positionArg(args),
                    allowUnconnected = true,
                )
                // The new route is taken as the last Route in the edited workflow's controls.
                val route = result.workflow.controls.filterIsInstance<WorkflowControl.Route>().last()
                done(result.workflow, "Added ${kind.name.lowercase()} '${route.name}' with join ${route.matchingJoinId}.", controlId = route.id, pathIds = route.paths.map { it.id })
            }
            "update_route" -> {
                // The route object is decoded in full and replaces the stored one of the same id
                // through the editor.
                val route = (args["route"] as? JsonObject)?.let { decodeRoute(it) }
                    ?: throw IllegalArgumentException("update_route requires route.")
                val result = editor.updateRoute(
                    workflow, route,
                    replaceAllPaths = booleanArg(args, "replaceAllPaths") == true,
                    removedPathIds = stringList(args, "removedPathIds").toSet(),
                    allowUnconnected = true,
                )
                // The path ids reported are those in the argument route, not read back from the
                // editor's result.
                done(result.workflow, "Updated route '${route.name}'.", controlId = route.id, pathIds = route.paths.map { it.id })
            }
            "remove_control" -> {
                val controlId = requireString(args, "controlId")
                done(editor.removeControl(workflow, controlId).workflow, "Removed route $controlId with its join.", controlId = controlId)
            }
            "connect_control" -> {
                // Both ends are decoded from objects; worker ids inside them may be patch refs,
                // since resolveRefs reaches nested objects.
                val from = (args["from"] as? JsonObject)?.let { json.decodeFromJsonElement(ControlOutputRef.serializer(), it) }
                    ?: throw IllegalArgumentException("connect_control requires from ({type: routePath, routeId, pathId} or {type: join, joinId}).")
                val to = (args["to"] as? JsonObject)?.let { json.decodeFromJsonElement(WorkflowNodeRef.serializer(), it) }
                    ?: throw IllegalArgumentException("connect_control requires to ({type: worker, workerId} or {type: control, controlId}).")
                val result = editor.connectOutput(workflow, from, to, allowUnconnected = true)
                // The new connection's id is read from the last control connection after the edit.
                val id = result.workflow.controlConnections.last().id
                done(result.workflow, "Connected control output (connection $id).", controlId = id)
            }
            "disconnect_control" -> {
                val connectionId = requireString(args, "connectionId")
                done(editor.removeControlConnection(workflow, connectionId).workflow, "Removed control connection $connectionId.", controlId = connectionId)
            }
            "set_exclusive_input_group" -> {
                // A missing groupId gets a random UUID, so repeating the call without one adds
                // another group instead of updating.
                val group = WorkflowExclusiveInputGroup(
                    id = safeStringArg(args, "groupId") ?: UUID.randomUUID().toString(),
                    routeId = requireString(args, "routeId"),
                    joinId = requireString(args, "joinId"),
                    targetWorkerId = requireString(args, "targetWorkerId"),
                    targetInputPortId = requireString(args, "targetInputPortId"),
                    sources = (args["sources"] as? JsonArray)?.let { json.decodeFromJsonElement(ListSerializer(OutputPortRef.serializer()), it) }
                        ?: throw IllegalArgumentException("set_exclusive_input_group requires sources."),
                )
                done(editor.addExclusiveInputGroup(workflow, group).workflow, "Set exclusive input group ${group.id}.", controlId = group.id)
            }
            "remove_exclusive_input_group" -> {
                val groupId = requireString(args, "groupId")
                // The message and controlId carry the given group id, not anything read back from
                // the editor.
                done(editor.removeExclusiveInputGroup(workflow, groupId, allowUnconnected = true).workflow, "Removed exclusive input group $groupId.", controlId = groupId)
            }
            "update_worker_canvas_position" -> {
                val worker = requireWorker(workflow, requireString(args, "workerId"))
                // Moving needs both x and y; positionArg gives null only when both are absent.
                val position = positionArg(args) ?: throw IllegalArgumentException("Give x and y.")
                done(workflow.updateWorkerCanvasPosition(worker.id, position), "Moved '${worker.effectiveDisplayName}'.", workerId = worker.id)
            }
            "update_canvas_item_position" -> {
                val itemId = requireString(args, "itemId")
                // Canvas item lookups fail with invalid_arguments, not an authoring error code.
                val item = workflow.canvasItems.firstOrNull { it.id == itemId } ?: throw IllegalArgumentException("Canvas item not found: $itemId")
                val position = positionArg(args) ?: throw IllegalArgumentException("Give x and y.")
                done(workflow.updateCanvasItemPosition(item.id, position), "Moved canvas item ${item.title ?: item.id}.")
            }
            "remove_canvas_item" -> {
                val itemId = requireString(args, "itemId")
                val item = workflow.canvasItems.firstOrNull { it.id == itemId } ?: throw IllegalArgumentException("Canvas item not found: $itemId")
                // Worker and control items are tied to their owners and must be removed through
                // remove_worker or remove_control.
                require(item.kind != CanvasItemKind.WORKER && item.kind != CanvasItemKind.CONTROL) {
                    "Canvas item $itemId belongs to a ${item.kind.name.lowercase()}; use remove_worker or remove_control."
                }
                done(workflow.removeCanvasItem(item.id), "Removed canvas item ${item.title ?: item.id}.")
            }
            "update_workflow_canvas_view" -> {
                val zoom = (args["zoom"] as? JsonPrimitive)?.floatOrNull
                val center = positionArg(args, "centerX", "centerY")
                require(zoom != null || center != null) { "Give zoom or centerX/centerY." }
                // The range is inclusive: 0.1 and 4 pass, 0.05 or 5 fail.
                require(zoom == null || zoom in MinZoom..MaxZoom) { "zoom must be between $MinZoom and $MaxZoom." }
                var updated = workflow
                // Zoom and centre apply independently, so either alone leaves the other unchanged.
                zoom?.let { updated = updated.updateCanvasZoom(it) }
                center?.let { updated = updated.updateCanvasCameraCenter(it) }
                done(updated, "Updated the canvas view.")
            }
            else -> throw IllegalArgumentException("Unknown patch operation '$op'; known: ${PatchOperations.joinToString()}.")
        }
    }

    /**
     * Patch refs: a ref given to add_worker stands for the new worker's id in later operations,
     * also inside nested objects such as a route's decision source or a control connection's target.
     */
    private fun resolveRefs(operation: JsonObject, refs: Map<String, String>): JsonObject {
        // With no refs yet the operation is passed through unchanged.
        if (refs.isEmpty()) return operation
        return JsonObject(operation.mapValues { (key, value) ->
            val text = (value as? JsonPrimitive)?.takeIf { it.isString }?.content
            when {
                // Only the keys in WorkerRefKeys are rewritten and only on an exact match: with
                // refs {a: w-123}, fromWorkerId a becomes w-123 while a controlId of a stays as
                // is.
                key in WorkerRefKeys && text != null && text in refs -> JsonPrimitive(refs.getValue(text))
                value is JsonObject -> resolveRefs(value, refs)
                // Only object elements of arrays are searched, so plain strings in lists such as
                // workerIds are not rewritten.
                value is JsonArray -> JsonArray(value.map { element -> (element as? JsonObject)?.let { resolveRefs(it, refs) } ?: element })
                else -> value
            }
        })
    }

    // ---- Helpers ----

    private fun workflowRepository(): WorkflowRepository = repository.workflowRepository ?: throw noProject()

    // Absent while no project is open, as are the other repositories.
    private fun templateRepository() = repository.workerTemplateRepository ?: throw noProject()

    private fun workflowTemplateRepository() = repository.workflowTemplateRepository ?: throw noProject()

    // The shared no_project error, pointing to list_projects and open_project.
    private fun noProject() = IpekMcpAuthoringException("No project is open in Ipek. Open one with open_project.", "no_project", nextActions = listOf("list_projects", "open_project"))

    private fun requireWorkflow(arguments: JsonObject): Workflow {
        val workflowId = requireString(arguments, "workflowId")
        // An unknown id fails with workflow_not_found and suggests list_workflows.
        return workflowRepository().findWorkflow(workflowId)
            ?: throw IpekMcpAuthoringException("Workflow not found: $workflowId", "workflow_not_found", workflowId, listOf("list_workflows"))
    }

    private suspend fun refuseWhileRunning(workflowId: String) {
        // Used by mutate (unless dry run) and deleteWorkflow; migrateWorkflowsToVersion calls the
        // same check directly to skip a workflow instead of failing.
        if (isWorkflowAccessAllowed(workflowId)) {
            throw IpekMcpAuthoringException(
                "A run is using this workflow; wait for it to finish or stop it before editing.",
                "workflow_running",
                workflowId,
                listOf("get_run_status", "stop_run"),
            )
        }
    }

    // Unknown ids fail with worker_not_found and the workflow's name in the message.
    private fun requireWorker(workflow: Workflow, workerId: String): WorkerInstance =
        workflow.workers.firstOrNull { it.id == workerId }
            ?: throw IpekMcpAuthoringException("Worker not found in '${workflow.name}': $workerId", "worker_not_found", workflow.id)

    /** Checks a port against the worker's schema when the worker type is registered. */
    private fun requirePort(workerId: String, portId: String, workflow: Workflow, output: Boolean) {
        val worker = requireWorker(workflow, workerId)
        // A worker whose type is not registered skips the check, so any port id is accepted for
        // it.
        val schema = workerTypeRegistry.find(worker.workerTypeId)?.schema ?: return
        val ports = if (output) schema.effectiveOutputPorts().map { it.id } else schema.effectiveInputPorts().map { it.id }
        // The error lists the worker's ports, or none when it has none.
        require(portId in ports) {
            "${worker.effectiveDisplayName} has no ${if (output) "output" else "input"} port '$portId'; it has ${ports.joinToString().ifBlank { "none" }}."
        }
    }

    /** The registered worker type, loading its package version first when it is not registered yet. */
    private suspend fun ensureLoaded(workerTypeId: String) =
        workerTypeRegistry.find(workerTypeId) ?: run {
            // A versioned runtime id loads that exact package version; a bare plugin id is handled
            // in the else branch.
            val key = WorkerVersionKey.parseRuntimeId(workerTypeId)
            if (key != null) {
                // Without a plugin manager nothing loads and the lookup returns null, which
                // becomes worker_type_not_found.
                workerPluginManager?.loadPackageVersion(key.pluginId, key.versionNumber)
                workerTypeRegistry.find(workerTypeId)
            } else {
                // A bare plugin id loads its latest version, registered under that version's runtime id.
                workerPluginManager?.getOrLoadPlugin(workerTypeId)?.let { workerTypeRegistry.find(it.runtimeWorkerTypeId) }
            }
        } ?: throw IpekMcpAuthoringException(
            "Worker type '$workerTypeId' is not installed.",
            "worker_type_not_found",
            nextActions = listOf("list_worker_catalog"),
        )

    private fun WorkerInstance.switchedTo(version: Int): WorkerInstance {
        // The current config is saved under the worker's current snapshot key before the switch.
        val snapshots = configSnapshots + (snapshotKey() to config)
        // The type id becomes the runtime id for the target version and the schema hash is
        // cleared.
        val switched = copy(
            workerTypeId = WorkerVersionKey.runtimeId(workerPluginId, version),
            workerVersion = version,
            schemaHash = null,
            configSnapshots = snapshots,
        )
        // When the switched worker's key has a stored snapshot, that config returns; otherwise the
        // current config carries over unchanged.
        return switched.copy(config = snapshots[switched.snapshotKey()] ?: config)
    }

    private fun placeWorker(workflow: Workflow, workerId: String, args: JsonObject): Workflow {
        // Without x and y the worker goes one WorkerSpacing right of the rightmost worker item at
        // y 0: items at 0 and 420 give 840, and the first worker goes to 0.
        val position = positionArg(args) ?: CanvasPosition(
            x = (workflow.canvasItems.filter { it.kind == CanvasItemKind.WORKER }.maxOfOrNull { it.position.x } ?: -WorkerSpacing) + WorkerSpacing,
            y = 0f,
        )
        return workflow.updateWorkerCanvasPosition(workerId, position)
    }

    private fun uniqueOutputFolder(requested: String, workflow: Workflow, except: String? = null): String {
        // Trimmed; a blank request becomes output.
        val base = requested.trim().ifBlank { "output" }
        // Compared case-insensitively, skipping the worker named by except so a worker can keep
        // its own folder.
        val used = workflow.workers.filter { it.id != except }.map { it.config.outputFolderName.lowercase() }.toSet()
        if (base.lowercase() !in used) return base
        // With report taken, Report becomes Report_2, or Report_3 when report_2 is taken too.
        return generateSequence(2) { it + 1 }.map { "${base}_$it" }.first { it.lowercase() !in used }
    }

    // Image Resize! gives image_resize; a name with no letters or digits gives output.
    private fun slug(name: String): String =
        name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_').ifBlank { "output" }

    // Unlike output folders this match is case-sensitive and adds a space: Plan with Plan and Plan
    // 2 taken gives Plan 3.
    private fun uniqueName(name: String, existing: List<String>): String {
        if (name !in existing) return name
        return generateSequence(2) { it + 1 }.map { "$name $it" }.first { it !in existing }
    }

    // Absent or non-object parameters give an empty map.
    private fun parametersArg(args: JsonObject): Map<String, Any> =
        (args["parameters"] as? JsonObject)?.let { json.decodeFromJsonElement(ParameterMapSerializer, it) }.orEmpty()

    private fun positionArg(args: JsonObject, xKey: String = "x", yKey: String = "y"): CanvasPosition? {
        val x = (args[xKey] as? JsonPrimitive)?.floatOrNull
        val y = (args[yKey] as? JsonPrimitive)?.floatOrNull
        // Both absent means no position; one without the other fails.
        if (x == null && y == null) return null
        // Non-finite values are rejected, including a number too large for a float such as 1e40,
        // which parses as infinity.
        require(x != null && y != null && x.isFinite() && y.isFinite()) { "Give both $xKey and $yKey as numbers." }
        return CanvasPosition(x, y)
    }

    private fun decodeRoute(element: JsonObject): WorkflowControl.Route =
        json.decodeFromJsonElement(WorkflowControl.Route.serializer(), element)

    /**
     * Accepts the stored form ({type: workerOutput|pinnedArtifact|projectPath, ...}) and the
     * snake-case names the tools print (worker_output, pinned_artifact, project_path).
     */
    private fun decodeSource(element: JsonObject): RouteDecisionSource {
        // Snake-case type names are mapped to their stored form; other values pass through
        // unchanged.
        val type = (element["type"] as? JsonPrimitive)?.contentOrNull
        val normalized = when (type) {
            "worker_output" -> "workerOutput"
            "pinned_artifact" -> "pinnedArtifact"
            "project_path" -> "projectPath"
            else -> type
        }
        // The kind is taken in any case (file, FOLDER), as add_static_source_node takes it.
        val kind = (element["kind"] as? JsonPrimitive)?.contentOrNull?.let { "kind" to JsonPrimitive(it.uppercase()) }
        val body = JsonObject(element + ("type" to JsonPrimitive(normalized ?: "")) + listOfNotNull(kind))
        return json.decodeFromJsonElement(RouteDecisionSource.serializer(), body)
    }

    // Used only in the preview's route_source_unavailable message.
    private fun RouteOutcome.describe(): String = when (this) {
        is RouteOutcome.RouteReady -> "ready"
        is RouteOutcome.RouteWaiting -> "waiting for $producerId"
        is RouteOutcome.RouteUnavailable -> "$code: $safeDetail"
        is RouteOutcome.RouteFailed -> "$code: $safeDetail"
        is RouteOutcome.RouteInvalidStructuredContract -> "invalid structured contract: ${safeViolations.joinToString("; ")}"
        is RouteOutcome.RouteInvalidPortContract -> "invalid port contract: ${safeViolations.joinToString("; ")}"
    }

    // e.g. w1.out -> w2.in.
    private fun WorkflowConnection.describe() = "$fromWorkerId.$fromOutputPortId -> $toWorkerId.$toInputPortId"

    /** Validator issues plus the control-flow graph's issues, in one MCP result. */
    private fun validation(workflow: Workflow, root: File?): IpekMcpValidationResult {
        val result = WorkflowValidator(workerTypeRegistry).validate(workflow, root)
        // The control-flow validator runs only when the workflow has controls.
        val controlIssues = if (workflow.controls.isEmpty()) emptyList() else ControlFlowValidator(workerTypeRegistry).analyze(workflow).issues
        // Worker validator issues carry no control or path ids; only control-flow issues fill
        // them.
        val issues = result.issues.map {
            IpekMcpValidationIssue(
                code = it.code.name,
                severity = it.severity.name,
                message = it.message,
                workerId = it.workerId,
                portId = it.portId,
                derivedFromWorkerId = it.derivedFromWorkerId,
            )
        } + controlIssues.map {
            IpekMcpValidationIssue(
                code = it.code.name,
                severity = it.severity.name,
                message = it.message,
                workerId = it.workerId,
                portId = it.portId,
                controlId = it.controlId,
                pathId = it.pathId,
                derivedFromWorkerId = it.derivedFromWorkerId,
                derivedFromControlId = it.derivedFromControlId,
            )
        }
        // Only ERROR severity counts as an error; every other severity is counted as a warning.
        val errors = issues.filter { it.severity == IssueSeverity.ERROR.name }
        // rootCauseErrors counts errors not derived from another worker or control: three errors
        // with one derived give 2.
        return IpekMcpValidationResult(
            valid = errors.isEmpty(),
            errors = errors.size,
            warnings = issues.size - errors.size,
            rootCauseErrors = errors.count { it.derivedFromWorkerId == null && it.derivedFromControlId == null },
            issues = issues,
        )
    }

    private fun Workflow.toSummary(root: File?): IpekMcpWorkflowSummary {
        // Validates each workflow it summarizes.
        val validation = validation(this, root)
        return IpekMcpWorkflowSummary(
            id = id,
            name = name,
            description = description,
            workflowRevision = mcpRevisionToken(),
            workerCount = workers.size,
            controlCount = controls.size,
            connectionCount = connections.size,
            inputBindingCount = inputBindings.size,
            validationErrors = validation.errors,
            validationWarnings = validation.warnings,
            createdAt = createdAt,
            updatedAt = updatedAt,
        )
    }

    private fun requireString(args: JsonObject, name: String): String =
        safeStringArg(args, name) ?: throw IllegalArgumentException("$name is required.")

    // Accepts 3, "3" or "v3"; 0, negatives and 2.5 fail with invalid_arguments.
    private fun requireInt(args: JsonObject, name: String): Int =
        (args[name] as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.removePrefix("v")?.toIntOrNull() }
            ?.takeIf { it > 0 } ?: throw IllegalArgumentException("$name must be a positive whole number.")

    // Null when absent or not a boolean primitive; callers compare with true, so null acts as
    // false.
    private fun booleanArg(args: JsonObject, name: String): Boolean? = (args[name] as? JsonPrimitive)?.booleanOrNull

    // Array entries that are not strings or are blank are dropped; a single string becomes a
    // one-element list; anything else gives an empty list.
    private fun stringList(args: JsonObject, name: String): List<String> = when (val value = args[name]) {
        is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.takeIf(String::isNotBlank) }
        is JsonPrimitive -> listOfNotNull(value.takeIf { it.isString }?.content?.takeIf(String::isNotBlank))
        else -> emptyList()
    }

    /** A failure an authoring tool reports as an error result with [errorCode]. */
    class IpekMcpAuthoringException(
        message: String,
        val errorCode: String = "authoring_error",
        val workflowId: String? = null,
        val nextActions: List<String> = emptyList(),
    ) : RuntimeException(message)

    companion object {
        private const val WorkflowsResourceUri = "ipek://workflows"
        private const val WorkflowResourcePrefix = "ipek://workflow/"
        private const val DesignResourceSuffix = "/design"
        /**
         * Upper bound on operations per apply_workflow_patch call.
         */
        private const val MaxPatchOperations = 100
        /**
         * Horizontal gap placeWorker puts between a new worker and the rightmost one.
         */
        private const val WorkerSpacing = 420f
        /**
         * Inclusive zoom range for update_workflow_canvas_view, also quoted in its schema.
         */
        private const val MinZoom = 0.1f
        private const val MaxZoom = 4f

        /**
         * Views accepted per tool; the first entry of neither list is the default, which
         * defaultResponseView sets.
         */
        private val DesignViews = listOf("outline", "compact", "full")
        private val WriteViews = listOf("compact", "full")
        private val trackedCreationTools = setOf("create_workflow", "apply_workflow_template")
        /**
         * The only keys resolveRefs rewrites; a new worker-reference field needs adding here for
         * refs to reach it.
         */
        private val WorkerRefKeys = setOf("workerId", "fromWorkerId", "toWorkerId", "targetWorkerId")

        /**
         * Used only for the unknown-op message and the patch tool's description; dispatch is the
         * when in applyOperation, so a new op needs both.
         */
        private val PatchOperations = listOf(
            "update_workflow_metadata", "add_worker", "update_worker", "remove_worker", "add_static_source_node",
            "connect_workers", "disconnect_workers", "bind_input_sources", "clear_input_binding",
            "set_workflow_run_start", "add_route", "update_route", "remove_control", "connect_control",
            "disconnect_control", "set_exclusive_input_group", "remove_exclusive_input_group",
            "update_worker_canvas_position", "update_canvas_item_position", "remove_canvas_item",
            "update_workflow_canvas_view",
        )
        /**
         * Marks results as destructive, which changes mutate's summary message; the tools'
         * destructiveHint is set separately in toolDefinitions.
         */
        private val DestructiveOperations = setOf(
            "remove_worker", "disconnect_workers", "clear_input_binding", "remove_control",
            "disconnect_control", "remove_exclusive_input_group", "remove_canvas_item",
        )

        /**
         * The required array is written only when non-empty.
         */
        private fun objectSchema(required: List<String> = emptyList(), properties: JsonObjectBuilder.() -> Unit): JsonObject =
            buildJsonObject {
                put("type", "object")
                putJsonObject("properties", properties)
                if (required.isNotEmpty()) put("required", buildJsonArray { required.forEach { add(JsonPrimitive(it)) } })
            }

        private fun JsonObjectBuilder.property(name: String, type: String, description: String) {
            putJsonObject(name) {
                put("type", type)
                put("description", description)
            }
        }

        private fun JsonObjectBuilder.workflowId() = property("workflowId", "string", "Workflow ID from list_workflows.")

        /**
         * Appended to every write tool's schema, after its own properties.
         */
        private fun JsonObjectBuilder.writeControls() {
            property("expectedWorkflowRevision", "string", "Revision from the last read; the edit is refused when the workflow changed since.")
            property("dryRun", "boolean", "Preview the result without saving.")
            property("responseView", "string", "compact (default) or full (adds the workflow JSON).")
        }

        private fun JsonObjectBuilder.position() {
            property("x", "number", "Canvas x.")
            property("y", "number", "Canvas y.")
        }

        /**
         * Read tools take no hints here and get no write controls.
         */
        private fun read(name: String, description: String, required: List<String> = emptyList(), properties: JsonObjectBuilder.() -> Unit = {}) =
            IpekMcpToolDefinition(name = name, description = description, inputSchema = objectSchema(required, properties))

        /**
         * Write tools set readOnlyHint false, which makes callToolResult audit them.
         */
        private fun write(
            name: String,
            description: String,
            required: List<String>,
            destructive: Boolean = false,
            idempotent: Boolean = false,
            properties: JsonObjectBuilder.() -> Unit,
        ) = IpekMcpToolDefinition(
            name = name,
            description = description,
            inputSchema = objectSchema(required) {
                properties()
                writeControls()
            },
            readOnlyHint = false,
            destructiveHint = destructive,
            idempotentHint = idempotent,
        )

        private val toolDefinitions: List<IpekMcpToolDefinition> = listOf(
            read("list_workflows", "Every workflow of the open project with worker/connection/control counts, validation totals and revision."),
            read("get_workflow_design", "One workflow's design: workers with their set parameters, connections, input bindings, controls, run start and validation.", listOf("workflowId")) {
                workflowId()
                putJsonObject("workerIds") { put("type", "array"); put("description", "Limit the outline to these workers (and the controls tied to them)."); putJsonObject("items") { put("type", "string") } }
                // Read tools get no write controls, so this tool declares its own view argument,
                // the only one that lists outline.
                property("responseView", "string", "outline (default), compact (adds the run plan, input sources, routes, exclusive input groups and itemization ports), or full (also adds the redacted workflow JSON).")
            },
            read("validate_workflow_design", "Validate a workflow: port contracts, bindings, output folders and route/join structure.", listOf("workflowId")) { workflowId() },
            write("create_workflow", "Create an empty workflow in the open project. A taken name gets a number.", listOf("name")) {
                property("name", "string", "Workflow name.")
                property("description", "string", "Optional description.")
            },
            write("update_workflow_metadata", "Rename a workflow or change its description.", listOf("workflowId"), idempotent = true) {
                workflowId()
                property("name", "string", "New name.")
                property("description", "string", "New description.")
            },
            write("delete_workflow", "Delete a workflow. A workflow used by an active automation needs unpublishAutomations=true.", listOf("workflowId"), destructive = true) {
                workflowId()
                property("unpublishAutomations", "boolean", "Also unpublish the automations that run this workflow.")
            },
            write(
                "apply_workflow_patch",
                "Apply several edits to one workflow at once, all or nothing. Each operation is {op, ...} with op one of " +
                    PatchOperations.joinToString() + ". An add_worker may carry ref; later operations may use that ref as a worker id.",
                listOf("workflowId", "operations"),
            ) {
                workflowId()
                putJsonObject("operations") {
                    put("type", "array")
                    put("description", "Operations applied in order; their fields are those of the single-edit tools.")
                    putJsonObject("items") { put("type", "object") }
                }
            },
            write("set_workflow_run_start", "Choose where runs start: the whole workflow, one worker, or a route.", listOf("workflowId"), idempotent = true) {
                workflowId()
                property("type", "string", "workflow, worker or control.")
                property("workerId", "string", "Worker to start at (type=worker).")
                property("controlId", "string", "Route to start at (type=control).")
            },
            write("add_worker_to_workflow", "Add a worker of an installed type, with its parameter defaults and any given parameters.", listOf("workflowId", "workerTypeId")) {
                workflowId()
                // A bare plugin id loads its latest version; pluginId@vN picks a version through
                // ensureLoaded.
                property("workerTypeId", "string", "Worker type ID (pluginId or pluginId@vN).")
                property("displayName", "string", "Name shown on the canvas.")
                property("parameters", "object", "Parameter values by name.")
                property("outputFolderName", "string", "Output folder inside each run.")
                position()
            },
            write("add_worker_from_template", "Add a worker from a saved worker template.", listOf("workflowId", "templateId")) {
                workflowId()
                property("templateId", "string", "Template ID from list_worker_templates.")
                property("displayName", "string", "Name shown on the canvas.")
                position()
            },
            write("add_static_source_node", "Place a project file or folder on the canvas as a static source.", listOf("workflowId", "path")) {
                workflowId()
                property("path", "string", "File or folder path.")
                property("kind", "string", "file (default) or folder.")
                position()
            },
            write("update_worker", "Change a worker's name, parameters, output folder, execution policy or itemization.", listOf("workflowId", "workerId"), idempotent = true) {
                workflowId()
                property("workerId", "string", "Worker ID.")
                // A present null or blank value clears the name, as update_worker applies it.
                property("displayName", "string", "New name (null clears it).")
                property("parameters", "object", "Parameter values to set.")
                property("replaceParameters", "boolean", "Replace all parameters instead of merging.")
                putJsonObject("resetParameters") { put("type", "array"); put("description", "Parameter names to drop."); putJsonObject("items") { put("type", "string") } }
                property("outputFolderName", "string", "Output folder inside each run.")
                property("executionPolicy", "object", "Execution policy.")
                property("itemization", "object", "Itemization settings.")
            },
            write("remove_worker", "Remove a worker with its connections, bindings and canvas items.", listOf("workflowId", "workerId"), destructive = true) {
                workflowId()
                property("workerId", "string", "Worker ID.")
            },
            write("switch_worker_version", "Move one worker to another installed version of its plug-in; its settings for each version are kept.", listOf("workflowId", "workerId", "version")) {
                workflowId()
                property("workerId", "string", "Worker ID.")
                property("version", "integer", "Target version number.")
            },
            write("migrate_workflows_to_version", "Move every worker of a plug-in, across workflows, to one version.", listOf("pluginId", "toVersion")) {
                property("pluginId", "string", "Plug-in ID.")
                property("toVersion", "integer", "Target version number.")
                putJsonObject("workflowIds") { put("type", "array"); put("description", "Limit to these workflows."); putJsonObject("items") { put("type", "string") } }
            },
            write("connect_workers", "Connect an output port of one worker to an input port of another.", listOf("workflowId", "fromWorkerId", "fromOutputPortId", "toWorkerId", "toInputPortId"), idempotent = true) {
                workflowId()
                property("fromWorkerId", "string", "Producing worker.")
                property("fromOutputPortId", "string", "Its output port.")
                property("toWorkerId", "string", "Consuming worker.")
                property("toInputPortId", "string", "Its input port.")
            },
            write("disconnect_workers", "Remove one connection between two workers.", listOf("workflowId", "fromWorkerId", "fromOutputPortId", "toWorkerId", "toInputPortId"), destructive = true) {
                workflowId()
                property("fromWorkerId", "string", "Producing worker.")
                property("fromOutputPortId", "string", "Its output port.")
                property("toWorkerId", "string", "Consuming worker.")
                property("toInputPortId", "string", "Its input port.")
            },
            write("bind_input_sources", "Bind files, folders or pinned artifacts to a worker input.", listOf("workflowId", "workerId", "inputPortId")) {
                workflowId()
                property("workerId", "string", "Worker ID.")
                property("inputPortId", "string", "Input port.")
                putJsonObject("files") { put("type", "array"); put("description", "File paths."); putJsonObject("items") { put("type", "string") } }
                putJsonObject("folders") { put("type", "array"); put("description", "Folder paths."); putJsonObject("items") { put("type", "string") } }
                putJsonObject("pinnedArtifacts") { put("type", "array"); put("description", "Pinned artifact refs {runId, workerId, outputPortId, artifactManifestId}."); putJsonObject("items") { put("type", "object") } }
                property("append", "boolean", "Add to the sources already bound instead of replacing them.")
            },
            write("clear_input_binding", "Remove the sources bound to a worker input.", listOf("workflowId", "workerId", "inputPortId"), destructive = true) {
                workflowId()
                property("workerId", "string", "Worker ID.")
                property("inputPortId", "string", "Input port.")
            },
            write("update_worker_canvas_position", "Move a worker on the canvas.", listOf("workflowId", "workerId", "x", "y"), idempotent = true) {
                workflowId()
                property("workerId", "string", "Worker ID.")
                position()
            },
            write("update_canvas_item_position", "Move a canvas item (file, folder, artifact card).", listOf("workflowId", "itemId", "x", "y"), idempotent = true) {
                workflowId()
                property("itemId", "string", "Canvas item ID.")
                position()
            },
            write("update_workflow_canvas_view", "Set the canvas zoom and camera centre.", listOf("workflowId"), idempotent = true) {
                workflowId()
                property("zoom", "number", "Zoom between 0.1 and 4.")
                property("centerX", "number", "Camera centre x.")
                property("centerY", "number", "Camera centre y.")
            },
            write("remove_canvas_item", "Remove a file, folder or artifact card from the canvas.", listOf("workflowId", "itemId"), destructive = true) {
                workflowId()
                property("itemId", "string", "Canvas item ID.")
            },
            read("list_worker_templates", "Saved worker templates of the open project."),
            read("list_workflow_templates", "Saved workflow templates of the open project."),
            write("save_worker_template", "Save a worker's type and settings as a template.", listOf("workflowId", "workerId")) {
                workflowId()
                property("workerId", "string", "Worker ID.")
                property("templateName", "string", "Template name (default the worker's name).")
            },
            write("delete_worker_template", "Delete a saved worker template.", listOf("templateId"), destructive = true) {
                property("templateId", "string", "Template ID.")
            },
            write("save_workflow_template", "Save a workflow as a portable template (local credentials cleared unless clearLocalCredentials=false).", listOf("workflowId")) {
                workflowId()
                property("templateName", "string", "Template name (default the workflow's name).")
                property("description", "string", "Template description.")
                property("clearLocalCredentials", "boolean", "Clear credential-looking parameters (default true).")
            },
            write("apply_workflow_template", "Add a saved workflow template's workers, connections and controls to a workflow.", listOf("workflowId", "templateId")) {
                workflowId()
                property("templateId", "string", "Template ID from list_workflow_templates.")
            },
            write("delete_workflow_template", "Delete a saved workflow template.", listOf("templateId"), destructive = true) {
                property("templateId", "string", "Template ID.")
            },
            read("route_list_fields", "The artifact facts a route path can test, with their value types and operators.") { workflowId() },
            read("route_list_sources", "Sources a route can decide on (worker outputs, pinned artifacts, project paths), with why a source is unavailable.", listOf("workflowId")) {
                workflowId()
                // Passed to the editor so each source is judged against this route.
                property("routeId", "string", "Route being edited (checks cycles against it).")
            },
            read("route_get_decision", "Which path a route took in a past run, clause by clause.", listOf("workflowId", "routeId", "runId")) {
                workflowId()
                property("routeId", "string", "Route ID.")
                property("runId", "string", "Run folder name, run_N.")
            },
            read("route_preview_decision", "Evaluate a route (stored, or a draft) against the artifacts it would read now, and say which path it takes.", listOf("workflowId")) {
                workflowId()
                property("routeId", "string", "Stored route to preview.")
                property("route", "object", "Draft route {id, name, decisionSource, paths, matchingJoinId}.")
                // Both forms go through decodeSource, so snake-case and stored type names are
                // accepted.
                property("previewSource", "object", "Decision source to use for this preview only, e.g. {type: pinned_artifact, ref} or {type: project_path, projectRelativePath, kind}.")
            },
            read("route_list_exclusive_input_groups", "Exclusive input groups of a workflow's routes, and the groups the graph allows to add.", listOf("workflowId")) {
                workflowId()
                property("routeId", "string", "Limit to one route.")
            },
        )

        /**
         * The dispatch gate: a name not in this map returns null from callToolResult.
         */
        val toolDefinitionsByName: Map<String, IpekMcpToolDefinition> = toolDefinitions.associateBy { it.name }
    }
}


internal suspend fun IpekMcpWorkflowAuthoringService.callToolResult(
    toolName: String,
    arguments: JsonObject
): IpekMcpAuthoringToolCallResult? {
    // Null lets a caller try another service for a tool this one does not own.
    val definition = IpekMcpWorkflowAuthoringService.toolDefinitionsByName[toolName] ?: return null
    // View resolution and the handler both run inside runCatching, so any throwable becomes an
    // error result.
    val resultAttempt = runCatching {
        // Checked before dispatch, so an invalid view fails without running the tool.
        val responseView = authoringResponseView(arguments = arguments, toolName = toolName)
        val result = when (toolName) {
            "list_workflows" -> listWorkflows()
            "list_worker_templates" -> listWorkerTemplates()
            "list_workflow_templates" -> listWorkflowTemplates()
            "get_workflow_design" -> getWorkflowDesign(arguments, responseView)
            "validate_workflow_design" -> validateWorkflowDesign(arguments)
            "apply_workflow_patch" -> applyWorkflowPatch(arguments)
            "set_workflow_run_start" -> setWorkflowRunStart(arguments)

            "create_workflow" -> createWorkflow(arguments)
            "update_workflow_metadata" -> updateWorkflowMetadata(arguments)
            "delete_workflow" -> deleteWorkflow(arguments)
            "add_worker_from_template" -> addWorkerFromTemplate(arguments)
            "add_static_source_node" -> addStaticSourceNode(arguments)
            "update_worker" -> updateWorker(arguments)
            "remove_worker" -> removeWorker(arguments)
            "update_workflow_canvas_view" -> updateWorkflowCanvasView(arguments)
            "migrate_workflows_to_version" -> migrateWorkflowsToVersion(arguments)

            "connect_workers" -> connectWorkers(arguments)
            "disconnect_workers" -> disconnectWorkers(arguments)
            "add_worker_to_workflow" -> addWorkerToWorkflow(arguments)
            "bind_input_sources" -> bindInputSources(arguments)
            "clear_input_binding" -> clearInputBinding(arguments)
            "update_worker_canvas_position" -> updateWorkerCanvasPosition(arguments)

            "remove_canvas_item" -> removeCanvasItem(arguments)
            "update_canvas_item_position" -> updateCanvasItemPosition(arguments)

            "save_worker_template" -> saveWorkerTemplate(arguments)
            "delete_worker_template" -> deleteWorkerTemplate(arguments)
            "save_workflow_template" -> saveWorkflowTemplate(arguments)
            "apply_workflow_template" -> applyWorkflowTemplate(arguments)
            "delete_workflow_template" -> deleteWorkflowTemplate(arguments)

            "route_list_fields" -> routeListFields(arguments)
            "route_list_sources" -> routeListSources(arguments)
            "route_get_decision" -> routeGetDecision(arguments)
            "route_preview_decision" -> routePreviewDecision(arguments)
            "route_list_exclusive_input_groups" -> routeListExclusiveInputGroups(arguments)
            "switch_worker_version" -> switchWorkerVersion(arguments)
            else -> throw IpekMcpWorkflowAuthoringService.IpekMcpAuthoringException("Unsupported authoring tool: $toolName")
        }
        // Success results are trimmed to the chosen view, e.g. compact drops the workflow JSON.
        forResponseView(result = result, toolName = toolName, responseView = responseView)
    }

    val callResult = resultAttempt.fold(
        onSuccess = { IpekMcpAuthoringToolCallResult(result = it, isError = false) },
        onFailure = { throwable ->
            // Invalid view arguments must not hide the original failure, so fall back to the tool's default view.
            val responseView = runCatching { authoringResponseView(arguments = arguments, toolName = toolName) }
                .getOrDefault(defaultResponseView(toolName))
            IpekMcpAuthoringToolCallResult(
                result = forResponseView(
                    result = failureResult(throwable),
                    toolName = toolName,
                    responseView = responseView
                ),
                isError = true
            )
        }
    )

    // Only tools not marked read-only are audited, failures included; ids fall back to the
    // arguments when the result has none.
    if (!definition.readOnlyHint) {
        auditLog?.record(
            toolName = toolName,
            workflowId = callResult.result.workflowId ?: safeStringArg(arguments, "workflowId"),
            workerId = callResult.result.workerId ?: safeStringArg(arguments, "workerId"),
            destructive = definition.destructiveHint,
            ok = callResult.result.ok,
            errorCode = callResult.result.errorCode,
            message = callResult.result.message
        )
    }

    return callResult
}

/** A parameter's declared default; lists and input references have none. */
internal fun ParamField.defaultParameter(): Any? = when (this) {
    is ParamField.Int -> defaultValue
    is ParamField.Float -> defaultValue
    is ParamField.Boolean -> defaultValue
    is ParamField.Enum -> defaultValue
    is ParamField.String -> defaultValue
    else -> null
}
