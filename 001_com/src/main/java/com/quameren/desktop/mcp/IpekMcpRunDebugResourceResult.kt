/*
 * Wraps the text of a run debug resource in a single unserialized value.
 */
package com.quameren.desktop.mcp

data class IpekMcpRunDebugResourceResult(
    val text: String
)
