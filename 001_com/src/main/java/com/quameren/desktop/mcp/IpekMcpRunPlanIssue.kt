/*
 * Serializable value that pairs a worker id with a message text.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpRunPlanIssue(
    val workerId: String,
    val message: String
)
