/*
 * Serializable value type holding identifiers for a route, join, target worker and input port,
 * plus a source count.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpExclusiveInputGroupSummary(
    val id: String,
    val routeId: String,
    val joinId: String,
    val targetWorkerId: String,
    val targetInputPortId: String,
    val sourceCount: Int,
)
