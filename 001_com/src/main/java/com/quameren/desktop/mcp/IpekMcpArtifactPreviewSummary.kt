/*
 * Serializable kotlinx record pairing an artifact summary with preview availability, optional text
 * and skip reason, byte limit, bytes read and truncation flag.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpArtifactPreviewSummary(
    val artifact: IpekMcpArtifactSummary,
    val previewAvailable: Boolean,
    val text: String? = null,
    val maxBytes: Int,
    val bytesRead: Int,
    val truncated: Boolean,
    val skippedReason: String? = null,
)
