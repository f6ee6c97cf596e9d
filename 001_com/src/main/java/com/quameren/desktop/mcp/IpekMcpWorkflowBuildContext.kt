/*
 * Serializable snapshot of one workflow revision's worker build contexts; latestRun defaults to
 * null when no run summary is supplied.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkflowBuildContext(
    val workflowId: String,
    val workflowRevision: String,
    val workers: List<IpekMcpWorkflowWorkerBuildContext>,
    val latestRun: IpekMcpRunSummary? = null,
)
