/*
 * Serializable summary of one output port, holding its id, its label, and its artifact summaries
 * with a separate count.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpOutputPortSummary(
    val outputPortId: String,
    val outputPortLabel: String,
    val artifactCount: Int,
    val artifacts: List<IpekMcpArtifactSummary>,
)
