package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * One workflow touched by a worker version migration: the versions its nodes came from and the
 * node ids that move to the target version.
 */
@Serializable
data class IpekMcpWorkflowMigrationEntry(
    val workflowId: String,
    val workflowName: String,
    val fromVersions: List<Int> = emptyList(),
    val workerIds: List<String> = emptyList(),
)
