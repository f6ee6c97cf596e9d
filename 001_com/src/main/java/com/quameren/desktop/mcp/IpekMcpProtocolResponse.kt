/*
 * Immutable result pairing a status code with body text; the session id stays null unless a caller
 * supplies one.
 */
package com.quameren.desktop.mcp

data class IpekMcpProtocolResponse(
    val statusCode: Int,
    val body: String,
    val sessionId: String? = null,
)
