/*
 * Serializable row naming a workflow, an optional version and the worker ids involved.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerVersionUsage(
    val workflowId: String,
    val workflowName: String,
    val versionNumber: Int? = null,
    val workerIds: List<String> = emptyList(),
)
