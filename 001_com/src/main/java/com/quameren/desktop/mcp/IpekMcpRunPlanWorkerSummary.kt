/*
 * Serializable value holding a worker's order, id, display name and status string.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpRunPlanWorkerSummary(
    val order: Int,
    val workerId: String,
    val displayName: String,
    val status: String
)
