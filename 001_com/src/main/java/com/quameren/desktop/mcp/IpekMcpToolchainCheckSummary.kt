/*
 * Holds a serializable check result; version and path default to null when absent.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpToolchainCheckSummary(
    val ok: Boolean,
    val message: String,
    val version: String? = null,
    val path: String? = null
)
