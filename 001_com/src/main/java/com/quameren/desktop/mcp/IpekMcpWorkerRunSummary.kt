package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/** One worker's state in a persisted run, with its ports and its live activity when known. */
@Serializable
data class IpekMcpWorkerRunSummary(
    val workerId: String,
    val displayName: String,
    val status: String,
    val error: String? = null,
    val itemCounts: IpekMcpRunItemCounts? = null,
    val outputArtifactCount: Int = 0,
    val inputPorts: List<IpekMcpPortSummary> = emptyList(),
    val outputPorts: List<IpekMcpPortSummary> = emptyList(),
    val activity: IpekMcpWorkerActivitySummary = IpekMcpWorkerActivitySummary(),
)

/**
 * What a running worker last reported (its event log): unavailable for workers that wrote no
 * activity events.
 */
@Serializable
data class IpekMcpWorkerActivitySummary(
    val isAvailable: Boolean = false,
    val status: String? = null,
    val lastActivityAt: Long? = null,
    val byteCount: Long = 0,
    val eventCount: Int = 0,
)

/** One data connection of the run's workflow, from an output port to an input port. */
@Serializable
data class IpekMcpConnectionSummary(
    val fromWorkerId: String,
    val fromPortId: String,
    val toWorkerId: String,
    val toPortId: String,
)
