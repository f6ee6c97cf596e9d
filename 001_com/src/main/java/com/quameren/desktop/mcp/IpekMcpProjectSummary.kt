/*
 * A serializable record of one project: its identity, folder, Long timestamps, an optional
 * lastOpenedAt, workflow count and current flag.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpProjectSummary(
    val id: String,
    val name: String,
    val folderPath: String,
    val createdAt: Long,
    val updatedAt: Long,
    val lastOpenedAt: Long?,
    val workflowCount: Int,
    val isCurrent: Boolean,
)
