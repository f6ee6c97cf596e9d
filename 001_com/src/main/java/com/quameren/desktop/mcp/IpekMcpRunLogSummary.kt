/*
 * Serializable snapshot of run log output, pairing line counts, a truncation flag and text with
 * structured entries and optional paging ids.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * The paging fields have defaults, so callers and decoded input may omit them.
 */
@Serializable
data class IpekMcpRunLogSummary(
    val totalLines: Int,
    val returnedLines: Int,
    val truncated: Boolean,
    val text: String,
    val entries: List<IpekMcpRunLogEntry>,
    val afterLogId: Long? = null,
    val nextLogId: Long? = null,
    val hasMore: Boolean = false,
)
