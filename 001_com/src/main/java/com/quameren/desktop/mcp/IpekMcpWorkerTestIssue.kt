/*
 * Serializable record tying an issue code and message to one port id.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerTestIssue(
    val code: String,
    val portId: String,
    val message: String,
)
