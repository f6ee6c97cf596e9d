package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpAuthoringResult
import com.quameren.desktop.mcp.IpekMcpAuthoringToolCallResult
import com.quameren.desktop.mcp.IpekMcpAutomationService
import com.quameren.desktop.mcp.IpekMcpContextService
import com.quameren.desktop.mcp.IpekMcpDatastoreResult
import com.quameren.desktop.mcp.IpekMcpDatastoreToolCallResult
import com.quameren.desktop.mcp.IpekMcpMarketplaceResult
import com.quameren.desktop.mcp.IpekMcpMarketplaceService
import com.quameren.desktop.mcp.IpekMcpMarketplaceToolCallResult
import com.quameren.desktop.mcp.IpekMcpProjectDatastoreService
import com.quameren.desktop.mcp.IpekMcpProjectResult
import com.quameren.desktop.mcp.IpekMcpProjectService
import com.quameren.desktop.mcp.IpekMcpProjectToolCallResult
import com.quameren.desktop.mcp.IpekMcpRunDebugResult
import com.quameren.desktop.mcp.IpekMcpRunDebugService
import com.quameren.desktop.mcp.IpekMcpRunDebugToolCallResult
import com.quameren.desktop.mcp.IpekMcpWorkerSourceResult
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.desktop.mcp.IpekMcpWorkerSourceToolCallResult
import com.quameren.desktop.mcp.IpekMcpWorkflowAuthoringService
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Only contextService and eventBuffer are required; every other service, and the checkpoint
 * handler, may be null.
 */
class AgentControlRegistry(
    private val contextService: IpekMcpContextService,
    private val projectService: IpekMcpProjectService?,
    private val datastoreService: IpekMcpProjectDatastoreService?,
    private val authoringService: IpekMcpWorkflowAuthoringService?,
    private val workerSourceService: IpekMcpWorkerSourceService?,
    private val runDebugService: IpekMcpRunDebugService?,
    private val marketplaceService: IpekMcpMarketplaceService?,
    private val automationService: IpekMcpAutomationService?,
    private val checkpointHandler: AgentCheckpointService?,
    private val eventBuffer: EventBuffer,
) {

    /** Stores the checkpoint, attaches it to the result, records the result and logs completion. */
    private suspend fun dispatchWithCheckpoint(
        manifest: IpekAgentCheckpointManifest?,
        arguments: JsonObject,
        toolName: String,
        context: IpekActorContext,
        startNanos: Long,
        result: ControlToolResult
    ): ControlToolResult {
        // The checkpoint step runs only when both a manifest and a handler exist; otherwise
        // savedManifest stays null.
        val savedManifest = manifest?.let { checkpointHandler?.discardUnchangedCheckpoint(it) }
        // Without a checkpoint handler the tool result passes through unchanged.
        val resultWithCheckpoint = checkpointHandler?.attachCheckpointToResult(result, savedManifest) ?: result
        // The skipped-checkpoint warning goes only on successful results whose arguments confirm
        // the override; error results are never altered here.
        val checkpoint = if (resultWithCheckpoint.isError || !isCheckpointOverrideConfirmed(arguments)) resultWithCheckpoint else withSkippedCheckpointWarning(resultWithCheckpoint)
        // The checkpoint and any warning must be attached before recording, so the buffer stores
        // the final form. The buffer's returned value is the one logged and returned.
        val finalResult = eventBuffer.recordToolResult(toolName, checkpoint, context)
        // Logging uses finalResult, so the completion log matches what was recorded.
        logToolCallFinished(toolName, arguments, context, finalResult, startNanos)
        return finalResult
    }

    /**
     * Every log line shares the "[AgentControl] TOOL" prefix followed by one event word and the
     * joined fields.
     */
    private fun cancelledMessage(context: Map<String, String>): String = "[AgentControl] TOOL cancelled_in_tool ${joinLogFields(context)}"
    private fun uncaughtExceptionMessage(context: Map<String, String>): String = "[AgentControl] TOOL uncaught_exception ${joinLogFields(context)}"
    private fun dispatchMessage(name: String, arguments: JsonObject, context: IpekActorContext): String = "[AgentControl] TOOL dispatch ${joinLogFields(buildLogContext(name, arguments, context))}"
    private fun failedMessage(context: Map<String, String>): String = "[AgentControl] TOOL failed ${joinLogFields(context)}"
    private fun completedMessage(context: Map<String, String>): String = "[AgentControl] TOOL completed ${joinLogFields(context)}"
    private fun notFoundMessage(context: Map<String, String>): String = "[AgentControl] TOOL not_found ${joinLogFields(context)}"

    /**
     * JSON argument fields are written as key:summary, unlike string log fields, which use
     * key=value.
     */
    private fun formatJsonField(entry: Map.Entry<String, JsonElement>): CharSequence =
        entry.key + ":" + summarizeJson(entry.value)

    private fun formatLogField(entry: Map.Entry<String, String>): CharSequence =
        entry.key + "=" + entry.value.toLogValue()

    /**
     * Unlike the other domains, datastore text comes from the inner result rather than the tool
     * call wrapper.
     */
    private fun datastoreResultText(result: IpekMcpDatastoreToolCallResult): String = result.result.asText()

    private fun datastoreResultJson(result: IpekMcpDatastoreToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpDatastoreResult.serializer(), result.result)

    /**
     * Shared failure shape: ok, message and errorCode come from the result, and domain details are
     * added through the builder lambda.
     */
    private fun datastoreFailure(result: IpekMcpDatastoreToolCallResult, error: Throwable): JsonObject =
        failurePayload(result.result.ok, result.result.message, result.result.errorCode, error) { putDatastoreDetails(result, it) }

    private fun putDatastoreDetails(result: IpekMcpDatastoreToolCallResult, builder: JsonObjectBuilder) {
        // Counts are always written, even when zero; the nullable values below are left out rather
        // than written as JSON null.
        builder.put("tableCount", result.result.tables.size)
        builder.put("rowCount", result.result.rowCount)
        builder.put("destructive", result.result.destructive)
        result.result.dataRevision?.let { builder.put("dataRevision", it) }
        result.result.schemaRevision?.let { builder.put("schemaRevision", it) }
        result.result.planToken?.let { builder.put("planToken", it) }
    }

    private fun projectResultText(result: IpekMcpProjectToolCallResult): String = result.asText()

    private fun projectResultJson(result: IpekMcpProjectToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpProjectResult.serializer(), result.result)

    private fun projectFailure(result: IpekMcpProjectToolCallResult, error: Throwable): JsonObject =
        failurePayload(result.result.ok, result.result.message, result.result.errorCode, error) { putProjectDetails(result, it) }

    private fun putProjectDetails(result: IpekMcpProjectToolCallResult, builder: JsonObjectBuilder) {
        result.result.currentProjectId?.let { builder.put("currentProjectId", it) }
        builder.put("projectCount", result.result.projects.size)
    }

    private fun marketplaceResultText(result: IpekMcpMarketplaceToolCallResult): String = result.asText()

    private fun marketplaceResultJson(result: IpekMcpMarketplaceToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpMarketplaceResult.serializer(), result.result)

    private fun marketplaceFailure(result: IpekMcpMarketplaceToolCallResult, error: Throwable): JsonObject =
        failurePayload(result.result.ok, result.result.message, result.result.errorCode, error) { putMarketplaceDetails(result, it) }

    private fun putMarketplaceDetails(result: IpekMcpMarketplaceToolCallResult, builder: JsonObjectBuilder) {
        builder.put("itemCount", result.result.items.size)
    }

    private fun authoringResultText(result: IpekMcpAuthoringToolCallResult): String = result.asText()

    private fun authoringResultJson(result: IpekMcpAuthoringToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpAuthoringResult.serializer(), result.result)

    /**
     * Authoring, worker source and run/debug failures use their own payload helpers, which take
     * the inner result directly.
     */
    private fun authoringFailure(result: IpekMcpAuthoringToolCallResult, error: Throwable): JsonObject =
        authoringFailurePayload(result.result, error)

    private fun workerSourceResultText(result: IpekMcpWorkerSourceToolCallResult): String = result.asText()

    private fun workerSourceResultJson(result: IpekMcpWorkerSourceToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpWorkerSourceResult.serializer(), result.result)

    private fun workerSourceFailure(result: IpekMcpWorkerSourceToolCallResult, error: Throwable): JsonObject =
        workerSourceFailurePayload(result.result, error)

    private fun runDebugResultText(result: IpekMcpRunDebugToolCallResult): String = result.asText()

    private fun runDebugResultJson(result: IpekMcpRunDebugToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpRunDebugResult.serializer(), result.result)

    private fun runDebugFailure(result: IpekMcpRunDebugToolCallResult, error: Throwable): JsonObject =
        runDebugFailurePayload(result.result, error)

    private fun putAuthoringDetails(result: IpekMcpAuthoringResult, builder: JsonObjectBuilder) {
        result.workflowId?.let { builder.put("workflowId", it) }
        result.workerId?.let { builder.put("workerId", it) }
        result.workflowRevision?.let { builder.put("workflowRevision", it) }
        result.previewWorkflowRevision?.let { builder.put("previewWorkflowRevision", it) }
        builder.put("dryRun", result.dryRun)
        // templateCount is left out when no templates exist, so a missing key means zero.
        if (result.templates.isNotEmpty()) {
            builder.put("templateCount", result.templates.size)
        }
    }

    private fun putWorkerSourceDetails(result: IpekMcpWorkerSourceResult, builder: JsonObjectBuilder) {
        result.sourceId?.let { builder.put("sourceId", it) }
        result.pluginId?.let { builder.put("pluginId", it) }
        result.displayName?.let { builder.put("displayName", it) }
        result.path?.let { builder.put("path", it) }
        result.contentHash?.let { builder.put("contentHash", it) }
        result.expectedHash?.let { builder.put("expectedHash", it) }
        // Only the environment's ready flag is copied, not the whole environment.
        result.buildEnvironment?.let { environment -> builder.put("buildEnvironmentReady", environment.ready) }
        // Task details go under a nested "task" object; its optional fields are left out when
        // null.
        result.task?.let { summary ->
            builder.putJsonObject("task") {
                put("taskId", summary.taskId)
                put("operation", summary.operation)
                put("sourceId", summary.sourceId)
                put("status", summary.status)
                summary.versionNumber?.let { put("versionNumber", it) }
                summary.runtimeWorkerTypeId?.let { put("runtimeWorkerTypeId", it) }
            }
        }
    }

    private fun putRunDebugDetails(result: IpekMcpRunDebugResult, builder: JsonObjectBuilder) {
        result.workflowId?.let { builder.put("workflowId", it) }
        result.workflowName?.let { builder.put("workflowName", it) }
        result.runId?.let { builder.put("runId", it) }
        result.runPath?.let { builder.put("runPath", it) }
        result.status?.let { builder.put("status", it) }
        // The task summary carries its own workflowId and runId, separate from the top-level ones
        // written above.
        result.task?.let { summary ->
            builder.putJsonObject("task") {
                put("taskId", summary.taskId)
                put("workflowId", summary.workflowId)
                put("status", summary.status)
                summary.runId?.let { put("runId", it) }
                summary.runPath?.let { put("runPath", it) }
            }
        }
    }

    companion object {
        /**
         * Exposed as a plain static field so Java callers can read it without the Companion
         * accessor.
         */
        @JvmField
        val json: Json = Json {
            // This setting only affects decoding; the encodeToJsonElement calls in this class
            // ignore it.
            ignoreUnknownKeys = true
            // Output stays compact, with no line breaks or indentation.
            prettyPrint = false
        }
    }
}
