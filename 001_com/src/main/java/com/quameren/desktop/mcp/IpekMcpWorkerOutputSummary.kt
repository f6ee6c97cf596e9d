/*
 * Serializable value type pairing a worker id with a list of per-port output summaries.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerOutputSummary(
    val workerId: String,
    val outputsByPort: List<IpekMcpOutputPortSummary>
)
