/*
 * Serializable result of reading part of an artifact: the total size and SHA-256, the offset and
 * count read, a truncation flag and the bytes as Base64.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpArtifactBytesSummary(
    val artifactId: String,
    val runRelativePath: String,
    val totalBytes: Long,
    val sha256: String,
    val offset: Long,
    val bytesRead: Int,
    val truncated: Boolean,
    val base64: String,
)
