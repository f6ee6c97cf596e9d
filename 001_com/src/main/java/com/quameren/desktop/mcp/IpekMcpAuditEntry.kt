/*
 * Holds one serializable record that pairs a tool name and timestamp with success, destructive and
 * optional error fields.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * The null defaults let workflowId, workerId and errorCode be absent when decoding.
 */
@Serializable
data class IpekMcpAuditEntry(
    val id: String,
    val timestampEpochMs: Long,
    val toolName: String,
    val workflowId: String? = null,
    val workerId: String? = null,
    val destructive: Boolean,
    val ok: Boolean,
    val errorCode: String? = null,
    val message: String,
)
