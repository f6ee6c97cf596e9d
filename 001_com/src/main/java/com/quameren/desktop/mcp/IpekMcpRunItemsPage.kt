/*
 * Serializable page of item rows for one worker's iterated input port, with total, counts,
 * optional cursor and note.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Rows, nextCursor and note have defaults, so kotlinx decoding accepts input that omits them.
 */
@Serializable
data class IpekMcpRunItemsPage(
    val workerId: String,
    val workerName: String,
    val iteratedInputPortId: String,
    val total: Int,
    val counts: IpekMcpRunItemCounts,
    val rows: List<IpekMcpRunItemRow> = emptyList(),
    val nextCursor: String? = null,
    val note: String? = null,
)
