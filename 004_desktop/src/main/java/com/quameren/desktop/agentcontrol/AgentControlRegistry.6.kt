package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpContextService
import com.quameren.desktop.mcp.IpekMcpProjectDatastoreService
import com.quameren.desktop.mcp.IpekMcpProjectService
import com.quameren.desktop.mcp.IpekMcpRunDebugService
import com.quameren.desktop.mcp.IpekMcpToolDefinition
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.desktop.mcp.IpekMcpWorkflowAuthoringService
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AgentControlRegistry(
    private val contextService: IpekMcpContextService,
    private val projectService: IpekMcpProjectService?,
    private val projectDatastoreService: IpekMcpProjectDatastoreService?,
    private val workflowAuthoringService: IpekMcpWorkflowAuthoringService?,
    private val workerSourceService: IpekMcpWorkerSourceService?,
    private val runDebugService: IpekMcpRunDebugService?,
) {
    private fun findMissingRequiredArguments(
        toolName: String,
        arguments: JsonObject,
    ): List<String> {
        // A tool name that is not listed, or has no input schema or "required" array, reports
        // nothing missing, so the call goes ahead unchecked.
        val definition = listAllTools().find { it.name == toolName } ?: return emptyList()
        val schema = definition.inputSchema ?: return emptyList()
        val required = (schema["required"] as? JsonArray) ?: return emptyList()
        // Each "required" entry must be a JSON primitive or jsonPrimitive throws; a JSON null
        // entry has no content and is dropped.
        return required.mapNotNull { element ->
            element.jsonPrimitive.contentOrNull
        }.filter { name ->
            val value = arguments[name]
            // An explicit JSON null counts as missing, but an empty string is present and passes.
            value == null || value is JsonNull
        }
    }

    private fun buildCheckpointFailureResult(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
        error: Throwable,
    ): ControlToolResult {
        val message = error.message ?: "Ipek could not create the required safety checkpoint."
        val structured = buildJsonObject {
            put("ok", false)
            put("errorCode", "checkpoint_failed")
            put("message", message)
            put("toolName", toolName)
            put("errorType", error::class.simpleName ?: "Throwable")
            put("diagnostics", toLogJsonObject(toolName, arguments, context))
        }
        return ControlToolResult(
            text = message,
            structuredContent = structured,
            isError = true,
        )
    }

    private fun buildApprovalRequiredResult(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
        gate: AgentCheckpointSafetyException,
    ): ControlToolResult {
        val issue = gate.issue
        val dashboardSource = when (issue.entryKind) {
            "dashboard_source" -> true
            else -> false
        }
        // Dashboard source gets no override path: only the non-dashboard branch tells the caller
        // how to skip the checkpoint.
        val retryInstruction = if (dashboardSource) {
            "Remove the probable credential from Dashboard.kt, declare it as a secret dashboard parameter, then retry. Dashboard source mutations cannot bypass this checkpoint safety check."
        } else {
            "After explicit user approval, retry the exact same ${toolName} call with checkpointOverride=skip_worker_source_snapshot and confirmCheckpointOverride=true. This continues without a worker-source checkpoint."
        }
        val message = buildString {
            append(issue.message)
            append(" Ipek paused so the user can decide.")
        }
        val structured = buildJsonObject {
            put("ok", false)
            put("errorCode", "checkpoint_safety_approval_required")
            put("toolName", toolName)
            put("message", message)
            put("reason", issue.reason)
            put("entryKind", issue.entryKind)
            put("sourceId", issue.sourceId)
            issue.path?.let { put("path", it) }
            issue.lineNumber?.let { put("lineNumber", it) }
            issue.credentialCategory?.let { put("credentialCategory", it) }
            issue.sizeBytes?.let { put("sizeBytes", it) }
            put("settingsPath", "Chat approval")
            put("requiredPermissions", buildJsonArray { })
            put("requiredPermissionLabels", buildJsonArray {
                add(JsonPrimitive("one-time checkpoint safety approval"))
            })
            // These two keys and values match exactly what isCheckpointOverrideConfirmed accepts,
            // so a caller can copy them into the retry unchanged.
            if (!dashboardSource) {
                put("checkpointOverride", buildJsonObject {
                    put("checkpointOverride", JsonPrimitive("skip_worker_source_snapshot"))
                    put("confirmCheckpointOverride", JsonPrimitive(true))
                })
                put("unsafeAction", "Continue once without a worker-source checkpoint for this tool call.")
            }
            put(
                "recommendedAction",
                if (dashboardSource) {
                    "Move credentials into secret dashboard parameters."
                } else {
                    "Move credentials into password parameters with empty defaults when possible."
                },
            )
            put("retryInstruction", retryInstruction)
            put("diagnostics", toLogJsonObject(toolName, arguments, context))
        }
        return ControlToolResult(
            text = "$message\n\n$retryInstruction",
            structuredContent = structured,
            isError = true,
        )
    }

    private fun withSkippedCheckpointWarning(result: ControlToolResult): ControlToolResult {
        val warning = "Worker-source checkpoint skipped by explicit one-time user approval. This action cannot be restored from a worker-source checkpoint if the source edit is wrong."
        val structured = buildJsonObject {
            put("skipped", true)
            put("reason", "skip_worker_source_snapshot")
            put("message", warning)
        }
        // Object content keeps its keys and gains "checkpointSkipped", replacing any key of that
        // name. Any other content is nested under "result" so the warning can still sit beside it.
        val mergedStructured = when (val existing = result.structuredContent) {
            is JsonObject -> JsonObject(existing + mapOf("checkpointSkipped" to structured))
            else -> buildJsonObject {
                put("result", existing)
                put("checkpointSkipped", structured)
            }
        }
        return result.copy(
            text = "${result.text}\n\nCheckpoint warning: $warning",
            structuredContent = mergedStructured,
        )
    }

    /**
     * Both arguments are needed. The override must be exactly "skip_worker_source_snapshot" and
     * the confirmation must read as boolean true; a missing, blank, false or non-primitive value
     * returns false.
     */
    private fun isCheckpointOverrideConfirmed(arguments: JsonObject): Boolean {
        val override = arguments.getNonBlankString("checkpointOverride") ?: return false
        if (override != "skip_worker_source_snapshot") return false
        val confirmation = arguments["confirmCheckpointOverride"] as? JsonPrimitive
        return confirmation?.booleanOrNull == true
    }

    private fun logToolCallStarted(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
    ) {
        // The lambda builds the message only when info logging is enabled, which skips argument
        // formatting otherwise.
        logger.info {
            dispatchMessage(toolName, arguments, context)
        }
    }

    private fun logToolCallFinished(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
        result: ControlToolResult,
        startNanos: Long,
    ) {
        // Integer division truncates, so 1_999_999 ns is logged as 1 ms.
        val durationMs = (System.nanoTime() - startNanos) / 1_000_000
        val fields = buildLogContext(toolName, arguments, context).toMutableMap()
        fields["durationMs"] = durationMs.toString()
        fields["resultChars"] = result.text.length.toString()
        errorCodeOf(result)?.let { errorCode -> fields["errorCode"] = truncateAndRedact(errorCode) }
        // Falls back to the plain result text when the structured content has no "message"; capped
        // at 700 characters.
        messageOf(result)?.let { message -> fields["message"] = truncateAndRedact(message, maxLength = 700) }
        structuredKeysOf(result)?.let { keys -> fields["structuredKeys"] = truncateAndRedact(keys) }
        if (result.isError) {
            logger.warn {
                failedMessage(fields)
            }
        } else {
            logger.info {
                completedMessage(fields)
            }
        }
    }

    private fun logToolNotFound(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
        startNanos: Long,
    ) {
        val durationMs = (System.nanoTime() - startNanos) / 1_000_000
        val fields = buildLogContext(toolName, arguments, context).toMutableMap()
        fields["durationMs"] = durationMs.toString()
        fields["errorCode"] = "tool_not_found"
        logger.warn {
            notFoundMessage(fields)
        }
    }

    private fun dispatchMessage(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
    ): String = joinLogFields(buildLogContext(toolName = toolName, arguments = arguments, context = context))

    private fun completedMessage(fields: Map<String, String>): String = joinLogFields(fields)

    private fun failedMessage(fields: Map<String, String>): String = joinLogFields(fields)

    private fun notFoundMessage(fields: Map<String, String>): String = joinLogFields(fields)

    private fun joinLogFields(fields: Map<String, String>): String =
        fields.entries.joinToString(" ") { (key, value) -> "$key=$value" }

    private fun toLogJsonObject(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
    ): JsonObject = buildJsonObject {
        // Result diagnostics reuse the same truncated and redacted fields as the log lines, so
        // they never hold raw argument values.
        buildLogContext(toolName, arguments, context).forEach { (key, value) ->
            put(key, value)
        }
    }

    private fun buildLogContext(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
    ): Map<String, String> = buildMap {
        put("tool", truncateAndRedact(toolName))
        put("surface", context.originLabel())
        put("argumentKeys", arguments.keys.sorted().joinToString(",").ifBlank { "<none>" })
        arguments.formatArgumentSummary()?.let { put("argumentSizes", it) }
        context.projectId?.let { put("projectId", truncateAndRedact(it)) }
        context.threadId?.let { put("threadId", truncateAndRedact(it)) }
        context.clientName?.let { put("clientName", truncateAndRedact(it)) }
        putIfNotBlank("workflowId", arguments.getNonBlankString("workflowId"))
        putIfNotBlank("workerId", arguments.getNonBlankString("workerId"))
        // Aliases are tried in order and the first non-blank one wins. A blank workerTypeId falls
        // through to workerPluginId because getNonBlankString returns null for blank text.
        putIfNotBlank(
            "workerTypeId",
            arguments.getNonBlankString("workerTypeId")
                ?: arguments.getNonBlankString("workerPluginId"),
        )
        putIfNotBlank(
            "sourceId",
            arguments.getNonBlankString("sourceId")
                ?: arguments.getNonBlankString("pluginId")
                ?: arguments.getNonBlankString("newPluginId"),
        )
        putIfNotBlank("taskId", arguments.getNonBlankString("taskId"))
        putIfNotBlank("runId", arguments.getNonBlankString("runId"))
        putIfNotBlank("checkpointId", arguments.getNonBlankString("checkpointId"))
        putIfNotBlank("entryKind", arguments.getNonBlankString("entryKind"))
        putIfNotBlank("targetId", arguments.getNonBlankString("targetId"))
        putIfNotBlank(
            "path",
            arguments.getNonBlankString("path")
                ?: arguments.getNonBlankString("filePath"),
        )
        putIfNotBlank("responseView", arguments.getNonBlankString("responseView"))
        putIfNotBlank("mode", arguments.getNonBlankString("mode"))
    }

    private fun MutableMap<String, String>.putIfNotBlank(key: String, value: String?) {
        // Blankness is checked after cleaning, so a value that cleans to blank is left out rather
        // than logged empty.
        val cleanValue = value?.let(::truncateAndRedact)
        if (!cleanValue.isNullOrBlank()) {
            put(key, cleanValue)
        }
    }

    private fun errorCodeOf(result: ControlToolResult): String? =
        (result.structuredContent as? JsonObject)?.getPrimitiveContent("errorCode")

    private fun messageOf(result: ControlToolResult): String? =
        (result.structuredContent as? JsonObject)?.getPrimitiveContent("message")
            ?: result.text

    private fun structuredKeysOf(result: ControlToolResult): String? {
        val obj = result.structuredContent as? JsonObject ?: return null
        // Keys are sorted so the logged list is stable whatever order the tool built its result
        // in.
        return obj.keys.sorted().joinToString(",")
    }

    private fun JsonObject.getNonBlankString(key: String): String? =
        getPrimitiveContent(key)?.takeIf { it.isNotBlank() }

    private fun JsonObject.getPrimitiveContent(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Logs sizes instead of values, for example {"b":[1,2],"a":"abc"} gives "a:3,b:5". The result
     * is null when there are no arguments.
     */
    private fun JsonObject.formatArgumentSummary(): String? =
        entries
            .sortedBy { it.key }
            .joinToString(",") { (key, value) -> "$key:${value.argumentSize()}" }
            .takeIf { it.isNotBlank() }
            ?.let { truncateAndRedact(it, maxLength = 320) }

    /**
     * String content is measured without quotes. JSON null has no content and measures as "null",
     * which is 4. Arrays and objects use the length of their JSON text.
     */
    private fun JsonElement.argumentSize(): Int = when (this) {
        is JsonPrimitive -> contentOrNull?.length ?: toString().length
        else -> toString().length
    }

    companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }
}
