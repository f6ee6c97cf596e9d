/*
 * Serializable value holding a run ID and a free-form, unchecked status string.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpOutlineRun(
    val runId: String,
    val status: String,
)
