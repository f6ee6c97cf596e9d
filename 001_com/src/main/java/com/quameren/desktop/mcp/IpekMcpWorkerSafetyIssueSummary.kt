/*
 * Serializable record of one safety issue: code, severity and message, each a plain string.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerSafetyIssueSummary(
    val code: String,
    val severity: String,
    val message: String,
)
