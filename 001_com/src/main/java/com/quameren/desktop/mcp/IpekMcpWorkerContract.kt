/*
 * A serializable record describing one worker plugin's contract: its identity, optional version
 * details, install, registration and source flags, and previews of its parameters, output fields
 * and ports.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * When decoded with kotlinx.serialization, fields that have defaults may be missing and then
 * become null or empty lists; the fields without defaults must be present or decoding fails.
 */
@Serializable
data class IpekMcpWorkerContract(
    val pluginId: String,
    val runtimeWorkerTypeId: String? = null,
    val versionNumber: Int? = null,
    val versionStatus: String? = null,
    val displayName: String,
    val description: String,
    val category: String,
    val sdkVersion: String? = null,
    val schemaHash: String? = null,
    val installed: Boolean,
    val registered: Boolean,
    val editableSource: Boolean,
    val sourceState: String,
    val contractAvailable: Boolean,
    val parameters: List<IpekMcpParamPreview> = emptyList(),
    val outputFields: List<IpekMcpOutputFieldPreview> = emptyList(),
    val inputPorts: List<IpekMcpInputPortPreview> = emptyList(),
    val outputPorts: List<IpekMcpOutputPortPreview> = emptyList(),
)
