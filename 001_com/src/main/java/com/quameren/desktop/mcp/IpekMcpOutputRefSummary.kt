/*
 * Serializable reference that picks one output port by its id within the worker given by workerId.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpOutputRefSummary(
    val workerId: String,
    val outputPortId: String,
)
