/*
 * Pairs a project result with an error flag, delegating text rendering to the result.
 */
package com.quameren.desktop.mcp

data class IpekMcpProjectToolCallResult(
    val result: IpekMcpProjectResult,
    val isError: Boolean,
) {
    fun asText(): String = result.asText()
}
