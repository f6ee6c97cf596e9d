/*
 * Holds a serializable summary of one workflow run: its ids, status, who started it, timestamps
 * and duration, per-state worker and control counts, and artifact and log counts.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, fields that have defaults may be left out of decoded input and take
 * null, zero or an empty map.
 */
@Serializable
data class IpekMcpRunSummary(
    val runId: String,
    val workflowId: String,
    val workflowName: String,
    val status: String,
    val runPath: String,
    val startedBy: String,
    val startedByClient: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long? = null,
    val durationMs: Long? = null,
    val error: String? = null,
    val runStart: String,
    val workerStateCounts: Map<String, Int> = emptyMap(),
    val controlStateCounts: Map<String, Int> = emptyMap(),
    val notSelectedWorkerCount: Int = 0,
    val artifactCount: Int = 0,
    val logCount: Int? = null,
)
