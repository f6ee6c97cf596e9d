/*
 * Kotlinx-serializable value record summarising one route path's id, label, order, worker count
 * and success flag.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpRoutePathPlanSummary(
    val pathId: String,
    val label: String,
    val order: Int,
    val workerCount: Int,
    val endsSuccessfully: Boolean,
)
