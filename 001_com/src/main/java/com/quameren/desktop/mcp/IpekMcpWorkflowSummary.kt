/*
 * Carries a serializable summary of one workflow: identity, revision, element counts, validation
 * error and warning totals, and two timestamps.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Makes the kotlinx.serialization plugin generate a serializer, so instances can be encoded and
 * decoded.
 */
@Serializable
data class IpekMcpWorkflowSummary(
    val id: String,
    val name: String,
    val description: String,
    val workflowRevision: String,
    val workerCount: Int,
    val controlCount: Int,
    val connectionCount: Int,
    val inputBindingCount: Int,
    val validationErrors: Int,
    val validationWarnings: Int,
    val createdAt: Long,
    val updatedAt: Long
)
