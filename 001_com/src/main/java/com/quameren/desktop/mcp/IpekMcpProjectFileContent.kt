/*
 * Serializable MCP payload describing one project file's content, with its size, SHA-256 hash,
 * encoding, and truncation and redaction flags.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpProjectFileContent(
    val path: String,
    val totalBytes: Long,
    val sha256: String,
    val encoding: String,
    val content: String? = null,
    val truncated: Boolean = false,
    val redacted: Boolean = false,
)
