/*
 * Serializable record of one source file's path, type, size, modification time and optional
 * content hash, with zero or null defaults.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpSourceFileInfo(
    val path: String,
    val type: String,
    val sizeBytes: Long = 0,
    val modifiedAt: Long = 0,
    val contentHash: String? = null,
)
