/*
 * Serializable record grouping a workerId with its artifact summaries and a truncated flag.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpDebugArtifactList(
    val workerId: String,
    val artifacts: List<IpekMcpDebugArtifactSummary>,
    val truncated: Boolean,
)
