package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpAuthoringToolCallResult
import com.quameren.desktop.mcp.IpekMcpAutomationService
import com.quameren.desktop.mcp.IpekMcpContextResult
import com.quameren.desktop.mcp.IpekMcpContextService
import com.quameren.desktop.mcp.IpekMcpDashboardService
import com.quameren.desktop.mcp.IpekMcpDatastoreToolCallResult
import com.quameren.desktop.mcp.IpekMcpDatastoreTools
import com.quameren.desktop.mcp.IpekMcpMarketplaceService
import com.quameren.desktop.mcp.IpekMcpMarketplaceToolCallResult
import com.quameren.desktop.mcp.IpekMcpPermissionPolicy
import com.quameren.desktop.mcp.IpekMcpPermissions
import com.quameren.desktop.mcp.IpekMcpPlanService
import com.quameren.desktop.mcp.IpekMcpProjectDatastoreService
import com.quameren.desktop.mcp.IpekMcpProjectPackageDebugService
import com.quameren.desktop.mcp.IpekMcpProjectService
import com.quameren.desktop.mcp.IpekMcpProjectToolCallResult
import com.quameren.desktop.mcp.IpekMcpRunDebugService
import com.quameren.desktop.mcp.IpekMcpRunDebugToolCallResult
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.desktop.mcp.IpekMcpWorkerSourceToolCallResult
import com.quameren.desktop.mcp.IpekMcpWorkflowAuthoringService
import io.github.oshai.kotlinlogging.KLogger
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/**
 * Routes Agent Control MCP tool calls to the configured IpekMcp* services.
 */
class AgentControlRegistry(
    private val contextService: IpekMcpContextService,
    private val projectService: IpekMcpProjectService? = null,
    private val projectDatastoreService: IpekMcpProjectDatastoreService? = null,
    private val workflowAuthoringService: IpekMcpWorkflowAuthoringService? = null,
    private val workerSourceService: IpekMcpWorkerSourceService? = null,
    private val runDebugService: IpekMcpRunDebugService? = null,
    private val marketplaceService: IpekMcpMarketplaceService? = null,
    private val automationService: IpekMcpAutomationService? = null,
    private val dashboardService: IpekMcpDashboardService? = null,
    private val checkpointHandler: AgentCheckpointService? = null,
    private val planService: IpekMcpPlanService? = null,
    private val projectPackageDebugService: IpekMcpProjectPackageDebugService? = null,
    private val builtInToolSet: AgentFeedbackTool,
    private val permissionsProvider: () -> IpekMcpPermissions = { IpekMcpPermissions.allowAllForDevelopment() },
) {
    /**
     * Checks permissions and required arguments, creates a checkpoint when a checkpoint
     * service is configured, and routes the call to the first service that handles
     * [toolName]. Returns null if no service handles it.
     */
    private suspend fun executeSingleTool(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
    ): ControlToolResult? {
        // Every finished, failed or not-found log measures its duration from this single
        // timestamp, including early returns.
        val startedAt = System.nanoTime()
        logToolCallStarted(toolName, arguments, context)
        // The permission check runs before any checkpoint is created, so a denied call never
        // leaves a checkpoint behind. The provider is invoked on every call, so permission changes
        // apply from the next call on.
        val decision = IpekMcpPermissionPolicy.checkToolCall(toolName, arguments, permissionsProvider())
        decision.takeIf { !it.allowed }?.let { denied ->
            val result = permissionDeniedResult(toolName, denied, context)
            logToolCallFinished(toolName, arguments, context, result, startedAt)
            return result
        }

        val manifest = try {
            checkpointHandler?.createCheckpoint(toolName, arguments, context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: AgentCheckpointException) {
            val result = checkpointRejectedResult(toolName, arguments, context, e)
            logToolCallFinished(toolName, arguments, context, result, startedAt)
            return result
        } catch (e: Throwable) {
            val result = checkpointFailedResult(toolName, arguments, context, e)
            logToolCallFinished(toolName, arguments, context, result, startedAt)
            return result
        }
        // The manifest is null when no checkpoint service is configured.
        manifest?.let {
            logger.info { checkpointMessage(it, toolName) }
        }

        // Reports the finished call for every result produced after the checkpoint step.
        suspend fun finish(result: ControlToolResult): ControlToolResult {
            logToolCallFinished(toolName, arguments, context, result, startedAt)
            return result
        }

        // Required arguments are checked only after the checkpoint step. A tool absent from
        // requiredArgumentsByTool skips this check entirely.
        findMissingRequiredArguments(toolName, arguments).takeIf { it.isNotEmpty() }?.let { missing ->
            val message = "Missing required arguments: " + missing.joinToString() + "."
            return finish(
                ControlToolResult(
                    message = message,
                    payload = buildJsonObject {
                        put("ok", false)
                        put("errorCode", "invalid_arguments")
                        put("message", message)
                        put("toolName", toolName)
                        // Missing names keep the order from requiredArgumentsByTool. For example,
                        // "ask_human" with only "question" yields ["options"] and the message
                        // "Missing required arguments: options."
                        put("missingArguments", buildJsonArray {
                            for (argumentName in missing) {
                                add(JsonPrimitive(argumentName))
                            }
                        })
                    },
                    isError = true,
                )
            )
        }

        // The first service that returns a non-null result wins, so this order decides routing
        // when two services accept the same tool name. Checkpoint tools and built-in tools take
        // precedence over every IpekMcp* service.
        try {
            checkpointHandler?.callTool(toolName, arguments)?.let {
                return finish(it)
            }

            builtInToolSet.callTool(toolName, arguments, context)?.let {
                return finish(it)
            }

            contextService.readTool(toolName, arguments)?.let {
                return finish(contextToolResult(it))
            }

            projectService?.callTool(toolName, arguments)?.let {
                return finish(projectToolResult(it))
            }

            // The datastore service is consulted only for names in
            // IpekMcpDatastoreTools.toolNames. Any other name falls through to the services below.
            if (IpekMcpDatastoreTools.toolNames.contains(toolName)) {
                projectDatastoreService?.callTool(toolName, arguments, originLabel(context), context.clientName)?.let {
                    return finish(datastoreToolResult(it))
                }
            }

            marketplaceService?.callTool(toolName, arguments, originLabel(context))?.let {
                return finish(marketplaceToolResult(it))
            }

            automationService?.callTool(toolName, arguments, context)?.let {
                return finish(it)
            }

            dashboardService?.callTool(toolName, arguments)?.let {
                return finish(it)
            }

            planService?.callTool(toolName, arguments, context)?.let {
                return finish(it)
            }

            projectPackageDebugService?.callTool(toolName, arguments)?.let {
                return finish(it)
            }

            workflowAuthoringService?.callTool(toolName, arguments, originLabel(context))?.let {
                return finish(authoringToolResult(it))
            }

            workerSourceService?.callTool(toolName, arguments, originLabel(context))?.let {
                return finish(workerSourceToolResult(it))
            }

            // Unlike the other origin-taking services, run debug gets the fixed originOf value,
            // and the client name is passed separately.
            runDebugService?.callTool(toolName, arguments, originOf(context), context.clientName)?.let {
                return finish(runDebugToolResult(it))
            }
        } catch (e: CancellationException) {
            logToolCallFailed(toolName, arguments, context, e, startedAt, manifest, true)
            throw e
        } catch (e: Throwable) {
            logToolCallFailed(toolName, arguments, context, e, startedAt, manifest, false)
            return toolFailureResult(toolName, arguments, context, e, manifest)
        }

        // No service handled the tool, so the checkpoint taken for it is discarded. The id is null
        // when no checkpoint was created.
        checkpointHandler?.discardCheckpoint(manifest?.checkpointId)
        logToolNotFound(toolName, arguments, context, startedAt)
        // Null tells the caller that no service handles the tool name. An error result would
        // instead mean a handled tool failed.
        return null
    }

    private fun findMissingRequiredArguments(toolName: String, arguments: JsonObject): List<String> {
        val required = requiredArgumentsByTool[toolName] ?: return emptyList()
        // Only keys absent from the object count as missing. A key whose value is JSON null is a
        // JsonNull element, not a Kotlin null, so it passes. Value types and emptiness are not
        // checked here.
        return required.filter { argumentName -> arguments[argumentName] == null }
    }

    private fun checkpointMessage(
        manifest: IpekAgentCheckpointManifest,
        toolName: String,
    ): String = buildString {
        append("Created Agent Control checkpoint ")
        append(manifest.checkpointId)
        append(" before ")
        append(toolName)
        manifest.originClientName?.let {
            appendLine()
            append("client=")
            append(it)
        }
        manifest.originSubject?.let {
            appendLine()
            append("subject=")
            append(it)
        }
        manifest.targetFilePath?.let {
            appendLine()
            append("targetFilePath=")
            append(it)
        }
        manifest.sessionId?.let {
            appendLine()
            append("sessionId=")
            append(it)
        }
        manifest.projectPath?.let {
            appendLine()
            append("projectPath=")
            append(it)
        }
    }

    // A null or blank client name falls back to "agent", so services always receive a non-empty
    // origin.
    private fun originLabel(context: ToolCallContext): String =
        context.clientName?.takeIf { it.isNotBlank() } ?: "agent"

    // The context is ignored; this always returns the same constant.
    private fun originOf(context: ToolCallContext): String =
        "agent-control-tool"

    private fun contextToolResult(result: IpekMcpContextResult): ControlToolResult =
        ControlToolResult(
            message = result.message,
            payload = result.payload,
            isError = result.isError,
        )

    private fun projectToolResult(result: IpekMcpProjectToolCallResult): ControlToolResult =
        ControlToolResult(
            message = result.message,
            payload = result.payload,
            isError = result.isError,
            activeProjectPath = result.activeProjectPath,
        )

    private fun datastoreToolResult(result: IpekMcpDatastoreToolCallResult): ControlToolResult =
        ControlToolResult(
            message = result.message,
            payload = result.payload,
            isError = result.isError,
        )

    private fun marketplaceToolResult(result: IpekMcpMarketplaceToolCallResult): ControlToolResult =
        ControlToolResult(
            message = result.message,
            payload = result.payload,
            isError = result.isError,
        )

    private fun workerSourceToolResult(result: IpekMcpWorkerSourceToolCallResult): ControlToolResult =
        ControlToolResult(
            message = result.message,
            payload = result.payload,
            isError = result.isError,
        )

    private fun runDebugToolResult(result: IpekMcpRunDebugToolCallResult): ControlToolResult =
        ControlToolResult(
            message = result.message,
            payload = result.payload,
            isError = result.isError,
        )

    private fun authoringToolResult(result: IpekMcpAuthoringToolCallResult): ControlToolResult =
        ControlToolResult(
            message = result.message,
            payload = result.payload,
            isError = result.isError,
        )

    companion object {
        private val logger: KLogger = logger()

        // This lists only the arguments that must be present for each tool name. Names must match
        // the routed tool names exactly, or the check silently does not apply.
        private val requiredArgumentsByTool = mapOf(
            "ask_human" to listOf("question", "options"),
            "checkpoint/restore" to listOf("checkpointId"),
            "create_plan_step" to listOf("name"),
            "delete_project_agent_feedback" to listOf("id"),
            "delete_project_agent_request" to listOf("id"),
            "delete_project_datastore" to listOf("datastoreId"),
            "delete_project_datastore_schema" to listOf("datastoreId"),
            "delete_project_local_n8n_project_folder" to listOf("folderName"),
            "delete_project_local_n8n_template_project" to listOf("templateName"),
            "delete_project_state" to listOf("projectId"),
            "delete_schedule" to listOf("scheduleId"),
            "delete_webhook_registration" to listOf("webhookPath"),
            "delete_worker_source_folder" to listOf("folderName"),
            "ensure_project_datastore" to listOf("datastoreId"),
            "ensure_project_state" to listOf("projectId"),
            "execute_iixai_import" to listOf("packagePaths"),
            "execute_plan" to listOf("planId"),
            "generate_report" to listOf("type", "name", "nodes"),
            "get_execution_detail" to listOf("executionId"),
            "get_marketplace_package" to listOf("path"),
            "get_plan" to listOf("planId"),
            "get_project_datastore_row" to listOf("datastoreId", "rowId"),
            "get_project_state" to listOf("projectId", "key"),
            "get_webhook_delivery_history" to listOf("webhookPath"),
            "get_webhook_endpoint_metadata" to listOf("webhookPath"),
            "get_worker_source_folder" to listOf("folderName"),
            "inject_node_error" to listOf("executionId", "nodeId", "errorMessage"),
            "inspect_button_binding" to listOf("nodeId", "windowLabel"),
            "inspect_schedule" to listOf("scheduleId"),
            "inspect_schedule_definition" to listOf("scheduleId"),
            "mock_node_output" to listOf("executionId", "nodeId", "output"),
            "propose_iixai_import" to listOf("packagePaths"),
            "propose_marketplace_install" to listOf("path"),
            "request_san_approval" to listOf("gateId"),
            "san_approve" to listOf("gateId"),
            "san_reject" to listOf("gateId", "reason"),
            "set_simulation" to listOf("snapshotId", "mode"),
            "simulate_failure" to listOf("executionId", "nodeId", "errorType"),
            "simulate_http_response" to listOf("nodeId", "statusCode", "body"),
            "start_workflow" to listOf("workflowName", "workflowDefinition"),
            "update_plan_status" to listOf("planId", "status"),
            "update_project_agent_feedback" to listOf("id"),
            "update_project_agent_request" to listOf("id"),
            "update_project_state" to listOf("projectId", "key"),
            "update_schedule" to listOf("scheduleId", "name", "definition"),
            "upsert_project_agent_feedback" to listOf("execution_id", "artifact_target", "observation", "sent_message"),
            "upsert_project_agent_request" to listOf("execution_id", "question"),
            "upsert_project_datastore_row" to listOf("datastoreId", "encodedColumns"),
            "upsert_project_datastore_rows" to listOf("datastoreId", "encodedRows"),
            "upsert_project_datastore_schema" to listOf("datastoreId", "encodedColumns"),
            "upsert_project_local_n8n_project_folder" to listOf("folderName"),
            "upsert_project_local_n8n_template_project" to listOf("templateName"),
            "upsert_schedule" to listOf("name", "definition"),
            "upsert_webhook_endpoint" to listOf("webhookPath"),
            "upsert_worker_source_folder" to listOf("folderName"),
            "useru_iixai_execution_appointments" to listOf("action", "reason"),
            "useru_iixai_initial" to listOf("action", "reason"),
            "useru_iixai_request_actions" to listOf("action", "reason"),
            "validate_iixai_imports" to listOf("packagePaths"),
        )
    }
}
