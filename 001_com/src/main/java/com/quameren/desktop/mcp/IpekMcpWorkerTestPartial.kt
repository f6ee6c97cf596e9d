/*
 * Serializable pair of counts: files that succeeded and files that failed.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerTestPartial(
    val filesSucceeded: Int,
    val filesFailed: Int,
)
