/*
 * Serializable preview of one owner's tables and blockers, where blocked and totalRows are stored
 * as passed rather than computed from the lists.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpOwnerResetPreview(
    val owner: String,
    val migrationVersion: Int,
    val tables: List<IpekMcpOwnerResetTable>,
    val blockers: List<IpekMcpOwnerResetBlocker> = emptyList(),
    val totalRows: Long,
    val blocked: Boolean,
)
