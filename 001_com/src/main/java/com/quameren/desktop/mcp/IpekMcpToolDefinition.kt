package com.quameren.desktop.mcp

import kotlinx.serialization.json.JsonObject

/**
 * One tool as advertised over MCP. The four hints follow outputSchema in this order; callers pass
 * them positionally, so the order is part of the contract.
 */
data class IpekMcpToolDefinition(
    val name: String,
    val description: String,
    val title: String? = null,
    val inputSchema: JsonObject? = null,
    val outputSchema: JsonObject? = null,
    val readOnlyHint: Boolean = true,
    val destructiveHint: Boolean = false,
    val idempotentHint: Boolean = true,
    val openWorldHint: Boolean = false,
)
