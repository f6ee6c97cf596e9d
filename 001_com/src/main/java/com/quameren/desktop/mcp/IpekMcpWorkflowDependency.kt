package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/** \u30EF\u30FC\u30AF\u30D5\u30ED\u30FC\u304C\u4F7F\u3046\u30D7\u30E9\u30B0\u30A4\u30F3/\u30B3\u30A2\u6A5F\u80FD\u3002 */
@Serializable
data class IpekMcpWorkflowDependency(
    val pluginId: String,
    val version: Int,
    val displayName: String = "",
    val installed: Boolean = false,
)
