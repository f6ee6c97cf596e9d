package com.quameren.desktop.mcp

/**
 * Result object plus error flag for MCP datastore tools.
 */
internal data class IpekMcpDatastoreToolCallResult(
    val result: IpekMcpDatastoreResult,
    val isError: Boolean,
)
