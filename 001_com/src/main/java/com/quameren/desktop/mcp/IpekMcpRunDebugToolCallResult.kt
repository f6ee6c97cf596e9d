/*
 * Pairs a debug result with an error flag; asText delegates to the result.
 */
package com.quameren.desktop.mcp

data class IpekMcpRunDebugToolCallResult(
    val result: IpekMcpRunDebugResult,
    val isError: Boolean,
) {
    fun asText(): String = result.asText()
}
