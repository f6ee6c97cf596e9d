/*
 * Immutable serializable record describing one artifact by id, reference summary, path, kind and
 * an alreadyPinned flag.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats the properties that default to null as optional when decoding.
 */
@Serializable
data class IpekMcpPinnedArtifactSummary(
    val id: String,
    val ref: IpekMcpPinnedArtifactRefSummary,
    val path: String,
    val runRelativePath: String? = null,
    val kind: String,
    val format: String? = null,
    val label: String? = null,
    val alreadyPinned: Boolean,
)
