/*
 * Serializable snapshot of one workflow task, holding its identifiers, status, timestamps,
 * optional run location, failure details and latest worker activity.
 */
package com.quameren.desktop.mcp

import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import kotlinx.serialization.Serializable

/**
 * Decoding needs taskId, workflowId, workflowName, status, createdAt, updatedAt, message and
 * terminal; every other field has a default (null, or "mcp" for startedBy) and may be missing.
 */
@Serializable
data class IpekMcpRunTaskSummary(
    val taskId: String,
    val workflowId: String,
    val workflowName: String,
    val status: String,
    val runId: String? = null,
    val runPath: String? = null,
    val startedBy: String = "mcp",
    val startedByClient: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long? = null,
    val message: String,
    val error: String? = null,
    val errorCode: String? = null,
    val failedWorkerId: String? = null,
    val failurePhase: String? = null,
    val causeClass: String? = null,
    val recommendedAction: String? = null,
    val activeWorkerId: String? = null,
    val workerActivity: WorkerActivitySnapshot? = null,
    val lastActivityAgeSeconds: Long? = null,
    val terminal: Boolean,
)
