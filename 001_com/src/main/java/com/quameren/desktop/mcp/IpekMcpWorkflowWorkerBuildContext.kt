/*
 * Serializable record of a workflow worker's identity, type and plugin, plus optional version and
 * contract.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input without versionNumber or contract.
 */
@Serializable
data class IpekMcpWorkflowWorkerBuildContext(
    val workerId: String,
    val displayName: String,
    val workerTypeId: String,
    val pluginId: String,
    val versionNumber: Int? = null,
    val contract: IpekMcpWorkerContract? = null
)
