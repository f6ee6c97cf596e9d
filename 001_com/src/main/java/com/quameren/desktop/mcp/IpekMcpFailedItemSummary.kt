/*
 * Holds one worker's total item count and its failed, cancelled and not-run counts, with optional
 * example rows and a truncated flag.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpFailedItemSummary(
    val workerId: String,
    val workerName: String,
    val totalItems: Int,
    val failedItems: Int,
    val cancelledItems: Int,
    val notRunItems: Int,
    val examples: List<IpekMcpRunItemRow> = emptyList(),
    val truncated: Boolean = false,
)
