/*
 * Internal pairing of a resource URI with its text content.
 */
package com.quameren.desktop.mcp

internal data class IpekMcpProjectResourceResult(
    val uri: String,
    val text: String,
)
