/*
 * Holds one kotlinx-serializable run-log record; metadata defaults to an empty map, so decoding
 * may omit it.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpRunLogEntry(
    val id: Long,
    val timestamp: Long,
    val depth: Int,
    val tags: List<String>,
    val message: String,
    val type: String,
    val metadata: Map<String, String> = emptyMap(),
)
