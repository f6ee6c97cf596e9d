package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Summary of a worker catalog entry: its identity and coarse capabilities.
 */
@Serializable
data class IpekMcpWorkerCatalogSummary(
    val pluginId: String,
    val displayName: String,
    val description: String,
    val category: String,
    val latestVersion: Int? = null,
    val installedVersions: List<Int> = emptyList(),
    val registeredRuntimeIds: List<String> = emptyList(),
    val editableSource: Boolean = false,
    val contractAvailable: Boolean = false,
    val parameterCount: Int = 0,
    val inputPortCount: Int = 0,
    val outputPortCount: Int = 0,
)
