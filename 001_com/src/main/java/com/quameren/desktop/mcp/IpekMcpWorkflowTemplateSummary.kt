/*
 * Serializable summary of a workflow template with worker and connection counts; a missing
 * description decodes as empty.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkflowTemplateSummary(
    val id: String,
    val templateName: String,
    val description: String = "",
    val workerCount: Int,
    val connectionCount: Int,
    val createdAt: Long,
)
