/*
 * Serializable record describing one output port: its kind, cardinality, produced artifact
 * formats, path and whether it is required.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Because description defaults to null, kotlinx.serialization can decode input that omits that
 * field.
 */
@Serializable
data class IpekMcpOutputPortPreview(
    val id: String,
    val label: String,
    val description: String? = null,
    val kind: String,
    val cardinality: String,
    val producedFormats: List<IpekMcpArtifactFormatPreview>,
    val required: Boolean,
    val path: String,
)
