package com.quameren.desktop.mcp

import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

private suspend fun IpekMcpMarketplaceService.runMarketplaceTool(
    toolName: String,
    arguments: JsonObject
): IpekMcpMarketplaceToolCallResult? {
    // Names outside toolNames give null rather than an error result.
    if (toolName !in toolNames) return null
    // Workflow adds and worker installs share installMutex, so they never overlap; searches and
    // listings don't lock.
    val result = try {
        when (toolName) {
            "search_marketplace" -> search(arguments)
            "get_marketplace_listing" -> getListing(arguments)
            "add_marketplace_workflow" -> installMutex.withLock { addMarketplaceWorkflow(arguments) }
            "install_marketplace_worker" -> installMutex.withLock { installMarketplaceWorker(arguments) }
            else -> throw IllegalArgumentException("Unsupported marketplace tool: $toolName")
        }
    } catch (error: Throwable) {
        // Any Throwable from a tool becomes an ok=false result instead of propagating.
        IpekMcpMarketplaceResult(
            ok = false,
            message = error.message ?: "Ipek MCP marketplace tool failed.",
            errorCode = "tool_error"
        )
    }
    // Only mutating tools are audited, failures included; pluginId wins over flowId.
    if (toolName in IpekMcpMarketplaceService.mutatingToolNames) {
        auditLog?.record(
            toolName = toolName,
            workflowId = arguments.string("workflowId"),
            workerId = arguments.string("pluginId") ?: arguments.string("flowId"),
            destructive = false,
            ok = result.ok,
            errorCode = result.errorCode,
            message = result.message
        )
    }
    return IpekMcpMarketplaceToolCallResult(
        result = result,
        isError = !result.ok
    )
}
