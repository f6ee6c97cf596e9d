/*
 * Holds a serializable snapshot of one worker task: identity, status, version, timestamps, message
 * and outcome.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Decoding requires every property without a default; those with defaults, like startedBy, may be
 * absent.
 */
@Serializable
data class IpekMcpWorkerTaskSummary(
    val taskId: String,
    val operation: String,
    val sourceId: String,
    val pluginId: String,
    val displayName: String,
    val status: String,
    val versionNumber: Int? = null,
    val versionLabel: String? = null,
    val runtimeWorkerTypeId: String? = null,
    val startedBy: String = "mcp",
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long? = null,
    val message: String,
    val error: String? = null,
    val terminal: Boolean
)
