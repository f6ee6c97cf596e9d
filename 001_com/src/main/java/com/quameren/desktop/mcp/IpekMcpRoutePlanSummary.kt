/*
 * Serializable summary of one route plan: its ids, the join it matches, the bounds on selected
 * workers, and a summary for each path.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Because firstMatch has a default, kotlinx.serialization lets it be missing from input, and it
 * then decodes as true.
 */
@Serializable
data class IpekMcpRoutePlanSummary(
    val routeId: String,
    val routeLabel: String,
    val matchingJoinId: String,
    val firstMatch: Boolean = true,
    val minimumSelectedWorkerCount: Int,
    val maximumSelectedWorkerCount: Int,
    val paths: List<IpekMcpRoutePathPlanSummary>,
)
