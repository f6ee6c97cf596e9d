/*
 * Serializable description of a project file; its size and modification time are optional.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpProjectFileEntry(
    val path: String,
    val kind: String,
    val sizeBytes: Long? = null,
    val modifiedAt: Long? = null,
)
