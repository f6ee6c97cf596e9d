package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/** One worker's state in a persisted run. */
@Serializable
data class IpekMcpWorkerRunSummary(
    val workerId: String,
    val displayName: String,
    val status: String,
    val error: String? = null,
    val itemCounts: IpekMcpRunItemCounts? = null,
    val outputArtifactCount: Int = 0,
)

/** One data connection of the run's workflow, from an output port to an input port. */
@Serializable
data class IpekMcpConnectionSummary(
    val fromWorkerId: String,
    val fromPortId: String,
    val toWorkerId: String,
    val toPortId: String,
)
