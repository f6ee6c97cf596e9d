/*
 * Holds a serializable preview of a parsed worker, pairing its parse status with optional
 * metadata, fields, ports, diagnostics and a required safety summary.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only parseStatus and safety lack defaults, so decoded input must supply both; the other fields
 * fall back to null or empty collections when absent.
 */
@Serializable
data class IpekMcpWorkerPreview(
    val parseStatus: String,
    val metadata: IpekMcpWorkerMetadataPreview? = null,
    val paramFields: List<IpekMcpParamPreview> = emptyList(),
    val outputFields: List<IpekMcpOutputFieldPreview> = emptyList(),
    val inputPorts: List<IpekMcpInputPortPreview> = emptyList(),
    val outputPorts: List<IpekMcpOutputPortPreview> = emptyList(),
    val defaultParameters: Map<String, String> = emptyMap(),
    val diagnostics: List<IpekMcpWorkerPreviewDiagnostic> = emptyList(),
    val safety: IpekMcpWorkerSafetySummary
)
