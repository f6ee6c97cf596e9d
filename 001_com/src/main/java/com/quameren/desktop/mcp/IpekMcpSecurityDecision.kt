/*
 * Result of a request check: whether it is allowed, with HTTP status and reason code.
 */
package com.quameren.desktop.mcp

internal data class IpekMcpSecurityDecision(
    val allowed: Boolean,
    val statusCode: Int,
    val reason: String
)
