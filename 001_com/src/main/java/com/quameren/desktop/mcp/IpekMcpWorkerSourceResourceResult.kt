/*
 * Plain data pair that holds a resource URI and its text.
 */
package com.quameren.desktop.mcp

data class IpekMcpWorkerSourceResourceResult(
    val uri: String,
    val text: String,
)
