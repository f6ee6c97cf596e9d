/*
 * Serializable description of one input port: its kind, cardinality, accepted artifact formats,
 * whether it is required, and its allowed sources.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Because description has a default, decoding succeeds when that field is absent and leaves it
 * null.
 */
@Serializable
data class IpekMcpInputPortPreview(
    val id: String,
    val label: String,
    val description: String? = null,
    val kind: String,
    val cardinality: String,
    val acceptedFormats: List<IpekMcpArtifactFormatPreview>,
    val required: Boolean,
    val allowedSources: List<String>,
)
