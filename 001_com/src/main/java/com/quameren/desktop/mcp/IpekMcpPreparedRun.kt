/*
 * Holds a snapshot of a prepared workflow run (run plan, validation result, input ports and
 * forecasts) as a plain data class that kotlinx.serialization can encode and decode.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * When decoding, every property without a default must be present or decoding fails, while missing
 * validation, list fields and requiresLargeFanOutAcknowledgement fall back to null, empty lists
 * and false.
 */
@Serializable
data class IpekMcpPreparedRun(
    val formatVersion: Int,
    val workflowId: String,
    val workflowName: String,
    val workflowDir: String,
    val predictedRunId: String,
    val predictedRunPath: String,
    val workflowRevision: String,
    val runSpecHash: String,
    val preparedAt: Long,
    val canRun: Boolean,
    val validation: IpekMcpValidationResult? = null,
    val runPlan: IpekMcpRunPlanSummary,
    val inputPorts: List<IpekMcpInputPortInspection> = emptyList(),
    val executionPolicies: List<IpekMcpWorkerExecutionPolicySummary> = emptyList(),
    val recentRunDurationsMs: List<Long> = emptyList(),
    val itemization: List<IpekMcpItemizationForecast> = emptyList(),
    val requiresLargeFanOutAcknowledgement: Boolean = false,
)
