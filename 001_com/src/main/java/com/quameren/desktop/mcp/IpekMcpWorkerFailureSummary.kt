/*
 * Serializable summary of one worker's status, with an optional error that defaults to null.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerFailureSummary(
    val workerId: String,
    val displayName: String,
    val status: String,
    val error: String? = null
)
