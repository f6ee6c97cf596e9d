package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpAgentGuide
import com.quameren.desktop.mcp.IpekMcpContextService
import com.quameren.desktop.mcp.IpekMcpMarketplaceService
import com.quameren.desktop.mcp.IpekMcpPermissions
import com.quameren.desktop.mcp.IpekMcpProjectDatastoreService
import com.quameren.desktop.mcp.IpekMcpProjectService
import com.quameren.desktop.mcp.IpekMcpRunDebugService
import com.quameren.desktop.mcp.IpekMcpToolDefinition
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.desktop.mcp.IpekMcpWorkflowAuthoringService

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AgentControlRegistry(
    private val contextService: IpekMcpContextService,
    private val projectService: IpekMcpProjectService? = null,
    private val projectDatastoreService: IpekMcpProjectDatastoreService? = null,
    private val workflowAuthoringService: IpekMcpWorkflowAuthoringService? = null,
    private val workerSourceService: IpekMcpWorkerSourceService? = null,
    private val runDebugService: IpekMcpRunDebugService? = null,
    private val marketplaceService: IpekMcpMarketplaceService? = null,
    private val checkpointHandler: AgentCheckpointService? = null,
    private val projectSessions: ProjectSessionFactory? = null,
    private val permissionsProvider: () -> IpekMcpPermissions,
    private val omitOutputSchema: Boolean = false,
) {
    private fun logToolFailure(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
        error: Throwable,
        startedAtNanos: Long,
        checkpoint: IpekAgentCheckpointManifest?,
        cancelledInTool: Boolean,
    ) {
        // Integer division truncates: 2_500_000 ns elapsed logs as "2".
        val durationMs = (System.nanoTime() - startedAtNanos) / 1_000_000
        val fields = diagnosticFields(toolName, arguments, context).toMutableMap().apply {
            put("durationMs", durationMs.toString())
            put("errorCode", if (cancelledInTool) "cancelled_in_tool" else "uncaught_tool_exception")
            put("errorType", error::class.qualifiedName ?: "Throwable")
            error.message?.let { put("message", truncate(it, 700)) }
            checkpoint?.let { put("checkpointRetained", it.checkpointId) }
        }
        // Cancellation inside a tool is logged as a warning without a stack trace; any other
        // throwable is logged as an error with the full trace.
        if (cancelledInTool) {
            logger.warn { "Tool call failed $fields" }
        } else {
            logger.error(error) { "Tool call failed $fields" }
        }
    }

    private fun internalErrorResult(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
        error: Throwable,
        checkpoint: IpekAgentCheckpointManifest?,
    ): ControlToolCallResult {
        // Falls back to the simple class name, then to an empty string when the class has none;
        // capped at 700 characters like the logged message.
        val message = truncate(error.message ?: error::class.simpleName ?: "", 700)
        val text = "Nimbus tool $toolName hit an internal error after dispatch: $message\n\n" +
            "The tool's core action may have ALREADY completed before this internal error (for example a run started, a build finished, or a patch was saved). Do not blindly retry mutating calls: verify current state first with a read tool such as get_run_status, get_worker_build_status, get_worker_source, or get_workflow_design, and only retry if the action truly did not happen. Dashboard mutations should be verified with get_dashboard_source or get_dashboard_declaration."
        val structured = buildJsonObject {
            put("ok", false)
            put("errorCode", "uncaught_tool_exception")
            put("toolName", toolName)
            put("errorType", error::class.qualifiedName ?: "Throwable")
            put("message", message)
            // Always true, because the error happened after dispatch and the tool's side effect
            // cannot be ruled out.
            put("mutationMayHaveCompleted", true)
            put("recommendedAction", "Verify current state with a read tool before retrying this mutation.")
            checkpoint?.let { put("checkpointRetained", it.checkpointId) }
            put("diagnostics", diagnosticsJson(toolName, arguments, context))
        }
        return ControlToolCallResult(text, structured, true)
    }

    suspend fun readScopedResource(
        uri: String,
        context: IpekActorContext,
    ): ControlResourceReadResult? {
        // A project-scoped call whose session cannot be found gets an explicit error instead of an
        // unscoped read, so it never silently sees another project's data.
        val session = projectSessions?.findSession(context.projectId)
        if (context.projectId != null && session == null) {
            return ControlResourceReadResult(
                uri = uri,
                text = buildJsonObject {
                    put("ok", false)
                    put("errorCode", "project_session_unavailable")
                    put("projectId", context.projectId)
                }.toString(),
            )
        }
        // A null scoped result falls through to the unscoped read below, so a resource missing in
        // the session can still come from the services directly.
        if (projectSessions != null) {
            val scoped = projectSessions.withSession(session) {
                readResourceFromServices(uri)
            }
            if (scoped != null) return scoped
        }
        return readResourceFromServices(uri)
    }

    /**
     * Services are asked in a fixed order and the first non-null answer wins, so a URI claimed by
     * two services resolves to the earlier one.
     */
    private suspend fun readResourceFromServices(uri: String): ControlResourceReadResult? {
        val contextResource = contextService.readResource(uri)
        if (contextResource != null) return ControlResourceReadResult(uri, contextResource.asText())
        val projectResource = projectService?.readResource(uri)
        if (projectResource != null) return ControlResourceReadResult(uri, projectResource.text)
        val workflowResource = workflowAuthoringService?.readResource(uri)
        if (workflowResource != null) return ControlResourceReadResult(uri, workflowResource.text)
        val workerResource = workerSourceService?.readResource(uri)
        if (workerResource != null) return ControlResourceReadResult(uri, workerResource.text)
        val runDebugResource = runDebugService?.readResource(uri)
        if (runDebugResource != null) return ControlResourceReadResult(uri, runDebugResource.text)
        return checkpointHandler?.readCheckpointResource(uri)
    }

    /**
     * The title falls back to the guide's name-derived title and is repeated inside the
     * annotations.
     */
    fun toMcpToolJson(tool: IpekMcpToolDefinition): JsonObject {
        val displayTitle = tool.title ?: IpekMcpAgentGuide.titleFor(tool.name)
        return buildJsonObject {
            put("name", tool.name)
            put("title", displayTitle)
            put("description", tool.description)
            // A tool without its own input schema still advertises a generic object schema, so the
            // key is never absent.
            put("inputSchema", tool.inputSchema ?: anyObjectSchema())
            val outputSchema = tool.outputSchema
            // The output schema is dropped for every tool when omitOutputSchema is set, even if
            // the tool defines one.
            if (!omitOutputSchema && outputSchema != null) put("outputSchema", outputSchema)
            put(
                "annotations",
                buildJsonObject {
                    put("title", displayTitle)
                    put("readOnlyHint", tool.readOnlyHint)
                    put("destructiveHint", tool.destructiveHint)
                    put("idempotentHint", tool.idempotentHint)
                    put("openWorldHint", tool.openWorldHint)
                },
            )
        }
    }

    private fun toToolSummaryJson(
        tool: IpekMcpToolDefinition,
        includeSchema: Boolean,
        includeOutputSchema: Boolean,
    ): JsonObject {
        val displayTitle = tool.title ?: IpekMcpAgentGuide.titleFor(tool.name)
        return buildJsonObject {
            put("name", tool.name)
            put("title", displayTitle)
            put("description", tool.description)
            put("category", IpekMcpAgentGuide.categoryFor(tool.name))
            put("schemaIncluded", includeSchema)
            // The output schema appears only when both the input schema and the output schema are
            // requested.
            if (includeSchema) {
                put("inputSchema", tool.inputSchema ?: anyObjectSchema())
                val outputSchema = tool.outputSchema
                if (includeOutputSchema && outputSchema != null) put("outputSchema", outputSchema)
            }
            // The annotations object is added only when at least one hint is true, and it lists
            // only the true hints.
            if (tool.readOnlyHint || tool.destructiveHint) {
                put(
                    "annotations",
                    buildJsonObject {
                        if (tool.readOnlyHint) put("readOnly", true)
                        if (tool.destructiveHint) put("destructive", true)
                    },
                )
            }
        }
    }

    private companion object {
        private val logger: KLogger = KotlinLogging.logger {}
    }
}
