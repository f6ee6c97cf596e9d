/*
 * Holds one artifact as a serializable record, with required identity, path, kind and existence
 * fields and optional format, size, timestamp and item fields.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * When decoding, the fields that default to null may be left out, while id, path, runRelativePath,
 * kind and exists must be present.
 */
@Serializable
data class IpekMcpArtifactSummary(
    val id: String,
    val path: String,
    val runRelativePath: String,
    val kind: String,
    val format: String? = null,
    val sizeBytes: Long? = null,
    val modifiedAt: Long? = null,
    val exists: Boolean,
    val itemId: String? = null,
    val itemIndex: Int? = null,
    val itemKey: String? = null,
)
