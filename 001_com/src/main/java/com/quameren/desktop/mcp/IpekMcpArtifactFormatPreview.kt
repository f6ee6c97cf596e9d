/*
 * Serializable description of an artifact format with an id, extensions, schema and display name.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded input omit every field except id.
 */
@Serializable
data class IpekMcpArtifactFormatPreview(
    val id: String,
    val extensions: List<String> = emptyList(),
    val schema: String? = null,
    val displayName: String? = null,
)
