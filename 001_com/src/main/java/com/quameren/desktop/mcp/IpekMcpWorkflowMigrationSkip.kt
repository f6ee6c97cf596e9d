package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/** A workflow that a worker version migration left unchanged, with the reason. */
@Serializable
data class IpekMcpWorkflowMigrationSkip(
    val workflowId: String,
    val workflowName: String,
    val reason: String,
)
