/*
 * Serializable summary of safety-check results: a blocking flag, error and warning counts, and one
 * summary per issue.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerSafetySummary(
    val blocking: Boolean,
    val errors: Int,
    val warnings: Int,
    val issues: List<IpekMcpWorkerSafetyIssueSummary>,
)
