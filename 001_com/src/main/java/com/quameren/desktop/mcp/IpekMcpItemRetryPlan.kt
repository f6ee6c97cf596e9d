/*
 * Serializable record pairing a worker and source run with retry and reusable counts; warnings and
 * blockers default to empty lists.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpItemRetryPlan(
    val workerId: String,
    val workerName: String,
    val sourceRunId: String,
    val retryCount: Int,
    val reusableCount: Int,
    val warnings: List<String> = emptyList(),
    val blockers: List<String> = emptyList(),
)
