/*
 * Serializable context block with identifying fields, text content and a priority defaulting to
 * zero.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpContextBlock(
    val id: String,
    val title: String,
    val kind: String,
    val content: String,
    val priority: Int = 0
)
