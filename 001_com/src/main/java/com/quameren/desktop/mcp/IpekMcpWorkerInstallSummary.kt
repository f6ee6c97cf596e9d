/*
 * Serializable summary pairing a plugin version with a runtime worker type, plus its status and
 * message.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerInstallSummary(
    val pluginId: String,
    val versionNumber: Int,
    val runtimeWorkerTypeId: String,
    val status: String,
    val message: String
)
