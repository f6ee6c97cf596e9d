/*
 * Serializable record of one debug artifact file: its paths, size, existence, and optional
 * modification time and item details.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be left out of input when decoding.
 */
@Serializable
data class IpekMcpDebugArtifactSummary(
    val id: String,
    val path: String,
    val runRelativePath: String,
    val sizeBytes: Long,
    val modifiedAt: Long? = null,
    val exists: Boolean,
    val itemId: String? = null,
    val itemIndex: Int? = null,
    val itemKey: String? = null
)
