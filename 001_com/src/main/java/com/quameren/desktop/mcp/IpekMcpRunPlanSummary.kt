package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * What a run would do before it starts: the planner's worker sets (sorted ids), the ordered
 * workers (position 0 means the worker will not run), blockers and advisories, and the route plans.
 */
@Serializable
data class IpekMcpRunPlanSummary(
    val executableWorkerIds: List<String>,
    val reusedWorkerIds: List<String>,
    val skippedWorkerIds: List<String>,
    val blockedWorkerIds: List<String>,
    val hasBlockers: Boolean,
    val runStartDescription: String,
    val runStartWorkerId: String? = null,
    val runStartWorkerName: String? = null,
    val orderedWorkers: List<IpekMcpRunPlanWorkerSummary>,
    val hardStops: List<IpekMcpRunPlanIssue> = emptyList(),
    val advisories: List<IpekMcpRunPlanIssue> = emptyList(),
    val routePlans: List<IpekMcpRoutePlanSummary> = emptyList(),
)
