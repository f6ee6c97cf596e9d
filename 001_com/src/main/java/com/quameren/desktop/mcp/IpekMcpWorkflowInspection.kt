/*
 * Bundles the inspection result for one workflow: its raw JSON, run plan summary and input ports,
 * plus an optional latest run and lists of controls, route scopes and input groups.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only the first three fields are required; latestRun defaults to null and each list to empty, so
 * decoded JSON may omit them.
 */
@Serializable
data class IpekMcpWorkflowInspection(
    val workflow: JsonElement,
    val runPlan: IpekMcpRunPlanSummary,
    val inputPorts: List<IpekMcpInputPortInspection>,
    val latestRun: IpekMcpRunSummary? = null,
    val eligibleItemizationPorts: List<IpekMcpEligibleItemizationPort> = emptyList(),
    val controls: List<IpekMcpWorkflowControlSummary> = emptyList(),
    val routeScopes: List<IpekMcpRouteScopeSummary> = emptyList(),
    val exclusiveInputGroups: List<IpekMcpExclusiveInputGroupSummary> = emptyList(),
    val exclusiveInputGroupCandidates: List<IpekMcpExclusiveInputGroupCandidateSummary> = emptyList(),
)
