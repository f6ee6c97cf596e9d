/*
 * Immutable, serializable summary of a worker template.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * The three nullable fields default to null, so decoded input may omit them.
 */
@Serializable
data class IpekMcpWorkerTemplateSummary(
    val id: String,
    val templateName: String,
    val workerTypeId: String,
    val displayName: String? = null,
    val workerPluginId: String,
    val workerVersion: Int? = null,
    val schemaHash: String? = null,
    val createdAt: Long,
)
