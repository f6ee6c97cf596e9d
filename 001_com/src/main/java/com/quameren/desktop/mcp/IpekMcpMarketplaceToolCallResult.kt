/*
 * Wraps a marketplace tool result with an MCP error flag, rendering text from the result.
 */
package com.quameren.desktop.mcp

data class IpekMcpMarketplaceToolCallResult(
    val result: IpekMcpMarketplaceResult,
    val isError: Boolean
) {
    fun asText(): String = result.asText()
}
