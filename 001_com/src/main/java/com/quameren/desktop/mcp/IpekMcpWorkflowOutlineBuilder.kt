/*
 * Turns a workflow into a compact outline for MCP clients, optionally narrowed to a selection of
 * worker, control, control-connection and group ids. build walks the workflow once per section and
 * maps each one to small JSON or outline records. For workers, it pairs each worker with the entry
 * at the same index in the safe projection, so the projection must keep worker order. Version
 * facts come from the injected suspend lookup and are held per plugin id during one build. Long
 * string parameters are replaced by a length, a preview and a hash, and parameters at their schema
 * default are counted rather than listed.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy
import com.quameren.workerplugin.sdk.domain.WorkerItemization
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.security.MessageDigest
import kotlin.math.abs

/**
 * Builds the default MCP workflow summary.
 */
internal class IpekMcpWorkflowOutlineBuilder(
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val safeProjection: IpekMcpSafeWorkflowProjection,
    private val versionFacts: suspend (String) -> IpekMcpWorkerVersionFacts?,
) {
    /** Encodes with encodeDefaults off. */
    private val json = Json { encodeDefaults = false }

    /**
     * Assembles the outline from the workflow, its validation and latest run. A null selection
     * keeps everything; otherwise each section is filtered by its own id set. file is the base
     * used to make binding paths relative.
     */
    suspend fun build(
        workflow: Workflow,
        validationResult: IpekMcpValidationResult,
        runSummary: IpekMcpRunSummary?,
        file: File?,
        selection: IpekMcpWorkflowSelection?,
    ): IpekMcpWorkflowOutline {
        // Parameter values are read from this projection rather than raw config, so anything the
        // projection changes shows up that way in the outline.
        val projectedWorkflow = safeProjection.encode(workflow).jsonObject
        val projectedWorkers = projectedWorkflow["workers"]?.jsonArray.orEmpty()
        // getOrPut treats a stored null as absent, so only non-null facts are reused for later
        // workers of the same plugin.
        val versionFactsByPlugin = linkedMapOf<String, IpekMcpWorkerVersionFacts?>()
        val workerSummaries = workflow.workers.mapIndexedNotNull { index, worker ->
            if (selection != null && worker.id !in selection.workerIds) return@mapIndexedNotNull null
            val facts = versionFactsByPlugin.getOrPut(worker.workerPluginId) {
                versionFacts(worker.workerPluginId)
            }
            // The index comes from the unfiltered worker list, so it stays aligned with the
            // projection even when a selection skips workers. A missing or non-object config or
            // parameters entry yields an empty object, which makes outlineWorker fall back to the
            // raw values.
            val projectedConfigParameters = projectedWorkers.getOrNull(index)
                ?.jsonObject
                ?.get("config")
                ?.let { it as? JsonObject }
                ?.get("parameters") as? JsonObject
                ?: JsonObject(emptyMap())
            outlineWorker(worker, facts, projectedConfigParameters)
        }

        // A binding stays when its target worker is selected or any of its worker-output sources
        // is; bindings with only file, folder or pinned sources need a selected target.
        val bindingViews = workflow.inputBindings
            .filter { binding ->
                selection == null || binding.workerId in selection.workerIds ||
                    binding.binding.sourceWorkerIds().any(selection.workerIds::contains)
            }
            .map { binding ->
                IpekMcpOutlineBinding(
                    worker = binding.workerId,
                    port = binding.inputPortId,
                    sources = binding.binding.outlineSources(file),
                )
            }

        return IpekMcpWorkflowOutline(
            name = workflow.name,
            runStart = when (val runStart = workflow.runStart) {
                // Each run-start variant becomes an object tagged by type, carrying only the id
                // that variant has.
                RunStart.WorkflowStart -> buildJsonObject { put("type", "workflow") }
                is RunStart.WorkerStart -> buildJsonObject {
                    put("type", "worker"); put("workerId", runStart.workerId)
                }
                is RunStart.ControlStart -> buildJsonObject {
                    put("type", "control"); put("controlId", runStart.controlId)
                }
            },
            workers = workerSummaries,
            connections = workflow.connections
                .filter { selection == null || it.fromWorkerId in selection.workerIds || it.toWorkerId in selection.workerIds }
                .map {
                // Endpoints are flattened to "workerId.portId" strings; a connection is kept when
                // either end is selected.
                IpekMcpOutlineConnection(
                    from = "${it.fromWorkerId}.${it.fromOutputPortId}",
                    to = "${it.toWorkerId}.${it.toInputPortId}",
                )
            },
            inputBindings = bindingViews,
            controls = workflow.controls
                .filter { selection == null || it.id in selection.controlIds }
                .map { control ->
                outlineControl(control, validationResult)
            },
            controlConnections = workflow.controlConnections
                .filter { selection == null || it.id in selection.controlConnectionIds }
                .map { connection ->
                buildJsonObject {
                    put("id", connection.id)
                    // The source and target are nested objects whose single key names which
                    // variant it is.
                    put("from", when (val value = connection.from) {
                        is ControlOutputRef.RoutePathOutput -> buildJsonObject {
                            put("routeId", value.routeId); put("pathId", value.pathId)
                        }
                        is ControlOutputRef.JoinOutput -> buildJsonObject { put("joinId", value.joinId) }
                    })
                    put("to", when (val value = connection.to) {
                        is WorkflowNodeRef.Worker -> buildJsonObject { put("workerId", value.workerId) }
                        is WorkflowNodeRef.Control -> buildJsonObject { put("controlId", value.controlId) }
                    })
                }
            },
            exclusiveInputGroups = workflow.exclusiveInputGroups
                .filter { selection == null || it.id in selection.exclusiveInputGroupIds }
                .map { group ->
                buildJsonObject {
                    put("id", group.id); put("routeId", group.routeId); put("joinId", group.joinId)
                    put("targetWorkerId", group.targetWorkerId)
                    put("targetInputPortId", group.targetInputPortId)
                    // Only the number of sources is reported, not the sources themselves.
                    put("sources", group.sources.size)
                }
            },
            primaryOutput = workflow.primaryOutput?.let { primary ->
                buildJsonObject {
                    put("workerId", primary.workerId)
                    // outputPortId is written only when set.
                    primary.outputPortId?.let { put("outputPortId", it) }
                }
            },
            // Issues not derived from a worker sort first.
            validation = validationResult.copy(
                issues = validationResult.issues.sortedBy { it.derivedFromWorkerId != null }
                    .take(MaxOutlineIssues),
            ),
            latestRun = runSummary?.let { IpekMcpOutlineRun(it.runId, it.status) },
            totalWorkers = workflow.workers.size.takeIf { selection != null },
        )
    }

    /**
     * Builds one worker entry. Parameters at their schema default are dropped. Those with no
     * schema field are always kept, since there is nothing to compare them with.
     */
    private fun outlineWorker(
        worker: WorkerInstance,
        facts: IpekMcpWorkerVersionFacts?,
        projectedConfigParameters: JsonObject,
    ): IpekMcpOutlineWorker {
        val workerType = workerTypeRegistry.find(worker.workerTypeId)
        val fields = workerType?.schema?.paramFields.orEmpty()
        val fieldsByName = fields.associateBy { it.propertyName }
        // Parameters equal to their schema default are omitted; the rest
        // prefer the projected value over the raw one.
        val parameters = linkedMapOf<String, JsonElement>()
        for ((key, value) in worker.config.parameters) {
            val field = fieldsByName[key]
            if (field != null && isDefault(field, value)) continue
            // A raw value missing from the projection is stringified, so a raw number 3 appears as
            // the string "3".
            parameters[key] = (projectedConfigParameters[key] ?: JsonPrimitive(value.toString()))
                .compactLongValue()
        }
        // latestInstalled is shown only when there is no pin or it is newer than the pin.
        // latestBuilt is compared against latestInstalled, or the pin if nothing is installed, and
        // is also shown when both are null, since the comparison then yields null, which is not
        // false. Example: pinned 2, installed 3, built 3 gives latestInstalled 3 and no
        // latestBuilt.
        val workerVersion = worker.workerVersion

        // runPerItem and executionPolicy are omitted when equal to a default-constructed value.
        // Otherwise they are encoded without defaults, so only the fields that differ appear.
        return IpekMcpOutlineWorker(
            id = worker.id,
            name = worker.effectiveDisplayName,
            type = worker.workerTypeId,
            version = IpekMcpOutlineVersion(
                pinned = workerVersion,
                latestInstalled = facts?.latestInstalled?.takeIf { workerVersion == null || it > workerVersion },
                latestBuilt = facts?.latestBuilt?.takeIf {
                    (facts?.latestInstalled ?: workerVersion)?.let { installed -> it > installed } != false
                },
                editableSource = facts?.editableSource?.takeIf { it },
                sourceChangedSinceLatestBuild = facts?.sourceChangedSinceLatestBuild,
            ),
            // Omitted fields are counted in `parametersAtDefault`.
            parameters = JsonObject(parameters),
            parametersAtDefault = fields.count { it.propertyName !in parameters },
            outputFolder = worker.config.outputFolderName,
            runPerItem = worker.config.itemization.takeIf { it != WorkerItemization() }
                ?.let { json.encodeToJsonElement(WorkerItemization.serializer(), it) },
            executionPolicy = worker.config.executionPolicy.takeIf { it != WorkerExecutionPolicy() }
                ?.let { json.encodeToJsonElement(WorkerExecutionPolicy.serializer(), it) },
        )
    }

    /** Whether [value] equals the field's schema default. */
    private fun isDefault(field: ParamField, value: Any): Boolean = when (field) {
        is ParamField.String -> value.toString() == field.defaultValue
        is ParamField.Int -> value.asLong() == field.defaultValue.toLong()
        is ParamField.Float -> value.asDouble()?.let { abs(it - field.defaultValue) < 1e-6 } == true
        is ParamField.Boolean -> value == field.defaultValue || value.toString().trim().equals(
            field.defaultValue.toString(),
            ignoreCase = true,
        )
        is ParamField.Enum -> value.toString() == field.defaultValue
        is ParamField.List -> (value as? Collection<*>)?.isEmpty() == true
        is ParamField.InputReference -> value.toString().isBlank()
    }

    /**
     * A control is valid when no issue with its id has severity "error", compared ignoring case.
     * Warnings do not affect it.
     */
    private fun outlineControl(
        control: WorkflowControl,
        validation: IpekMcpValidationResult,
    ): JsonObject = buildJsonObject {
        put("id", control.id)
        put("name", control.name)
        put(
            "valid",
            validation.issues.none {
                it.controlId == control.id && it.severity.equals("error", ignoreCase = true)
            },
        )
        when (control) {
            is WorkflowControl.Route -> {
                put("kind", "route")
                put("matchingJoinId", control.matchingJoinId)
                // A project-path source reports only its kind and a redaction flag; the path is
                // never written.
                put("decisionSource", when (val source = control.decisionSource) {
                    is RouteDecisionSource.WorkerOutput -> buildJsonObject {
                        put("type", "workerOutput")
                        put("workerId", source.ref.workerId)
                        put("outputPortId", source.ref.outputPortId)
                    }
                    is RouteDecisionSource.PinnedArtifact -> buildJsonObject {
                        put("type", "pinnedArtifact")
                    }
                    is RouteDecisionSource.ProjectPath -> buildJsonObject {
                        put("type", "projectPath")
                        put("kind", source.kind.name)
                        put("pathRedacted", true)
                    }
                })
                put("paths", buildJsonArray {
                    control.paths.forEach { path ->
                        val predicate = path.predicate
                        add(buildJsonObject {
                            put("id", path.id)
                            put("label", path.label)
                            // A path with no predicate reports zero clauses. terminal is written
                            // only when it differs from CONNECTED.
                            put("clauses", predicate?.clauses?.size ?: 0)
                            if (path.terminal != RoutePathTerminal.CONNECTED) {
                                put("terminal", path.terminal.name)
                            }
                        })
                    }
                })
            }
            is WorkflowControl.Join -> {
                put("kind", "join")
                put("routeId", control.routeId)
            }
        }
    }

    /**
     * Accepts numbers and trimmed numeric strings; anything else is null.
     */
    private fun Any?.asLong(): Long? = when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull()
        else -> null
    }

    private fun Any?.asDouble(): Double? = when (this) {
        is Number -> toDouble()
        is String -> trim().toDoubleOrNull()
        else -> null
    }

    /**
     * Strings longer than 200 characters become an object with the length, the first 120
     * characters plus an ellipsis, and a SHA-256 hex digest. For example, a 500-character string
     * gives chars 500 and a 121-character preview. The function recurses through arrays and
     * objects, and other primitives pass unchanged.
     */
    private fun JsonElement.compactLongValue(): JsonElement = when (this) {
        is JsonPrimitive -> if (isString && content.length > MaxOutlineStringChars) {
            buildJsonObject {
                put("chars", content.length)
                put("preview", content.take(OutlinePreviewChars) + "…")
                put("sha256", sha256(content))
            }
        } else this
        is JsonArray -> JsonArray(map { it.compactLongValue() })
        is JsonObject -> JsonObject(mapValues { it.value.compactLongValue() })
        JsonNull -> JsonNull
    }

    /**
     * Maps each source to one entry. A PinnedArtifacts binding always yields one count entry, even
     * when empty. Mixed lists files, then folders, then worker outputs, and adds a pinned count
     * only when there are any.
     */
    private fun InputBinding.outlineSources(file: File?): List<JsonObject> = when (this) {
        is InputBinding.UserFiles -> paths.map { pathSource("file", it, file) }
        is InputBinding.UserFolders -> paths.map { pathSource("folder", it, file) }
        is InputBinding.WorkerOutputs -> refs.map { ref ->
            workerOutputSource(ref.workerId, ref.outputPortId)
        }
        // Pinned artifacts are reported only by count.
        is InputBinding.PinnedArtifacts -> listOf(buildJsonObject {
            put("type", "pinned"); put("count", refs.size)
        })
        is InputBinding.Mixed -> userFiles.map { pathSource("file", it, file) } +
            userFolders.map { pathSource("folder", it, file) } +
            workerOutputs.map { ref ->
                workerOutputSource(ref.workerId, ref.outputPortId)
            } +
            listOfNotNull(
                pinnedArtifacts.takeIf { it.isNotEmpty() }?.let { refs ->
                    buildJsonObject { put("type", "pinned"); put("count", refs.size) }
                },
            )
    }

    /**
     * Only worker-output sources name workers, so every other binding kind contributes none to the
     * selection check.
     */
    private fun InputBinding.sourceWorkerIds(): List<String> = when (this) {
        is InputBinding.WorkerOutputs -> refs.map { it.workerId }
        is InputBinding.Mixed -> workerOutputs.map { it.workerId }
        else -> emptyList()
    }

    /**
     * The path stays as given when there is no base file or relativeTo fails.
     */
    private fun pathSource(type: String, path: String, file: File?): JsonObject = buildJsonObject {
        put("type", type); put("path", file?.let { relativeTo(it, path) } ?: path)
    }

    /** Path relative to [base] when it lies inside it, the given path otherwise; null on failure. */
    private fun relativeTo(base: File, path: String): String? = runCatching {
        val raw = File(path)
        val target = (if (raw.isAbsolute) raw else File(base, path)).canonicalFile
        val baseDir = base.canonicalFile
        if (target.toPath().startsWith(baseDir.toPath())) {
            baseDir.toPath().relativize(target.toPath()).toString().replace('\\', '/')
        } else path
    }.getOrNull()

    /** Canonical worker-output reference. */
    private fun workerOutputSource(workerId: String, outputPortId: String): JsonObject =
        buildJsonObject {
            put("type", "workerOutput")
            put("from", "$workerId.$outputPortId")
        }

    /**
     * Lowercase hex of the UTF-8 bytes, 64 characters.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * These limits govern the outline's size: at most 10 issues, and strings over 200 characters
     * shortened to a 120-character preview.
     */
    private companion object {
        const val MaxOutlineIssues = 10
        const val MaxOutlineStringChars = 200
        const val OutlinePreviewChars = 120
    }
}
