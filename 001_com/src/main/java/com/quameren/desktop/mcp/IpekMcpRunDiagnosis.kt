/*
 * Holds a diagnosis of one workflow run as serializable data: its identifiers and status, an
 * optional error, summaries of failed and blocking workers, log lines, items and suggested next
 * steps.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only runId, workflowId and status lack defaults, so decoding requires just those three, and each
 * absent list field becomes an empty list rather than null.
 */
@Serializable
data class IpekMcpRunDiagnosis(
    val runId: String,
    val workflowId: String,
    val status: String,
    val runError: String? = null,
    val failedWorkers: List<IpekMcpWorkerFailureSummary> = emptyList(),
    val blockingWorkers: List<IpekMcpWorkerFailureSummary> = emptyList(),
    val warningLogLines: List<IpekMcpRunLogEntry> = emptyList(),
    val errorLogLines: List<IpekMcpRunLogEntry> = emptyList(),
    val suggestedNextSteps: List<String> = emptyList(),
    val expectedRoutingOutcomes: List<String> = emptyList(),
    val failedItems: List<IpekMcpFailedItemSummary> = emptyList(),
)
