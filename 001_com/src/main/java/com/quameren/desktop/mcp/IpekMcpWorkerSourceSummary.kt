/*
 * Holds serializable summary data for one worker source, optionally with its latest build summary.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Decoded input may omit description and latestBuild, which then default to empty and null.
 */
@Serializable
data class IpekMcpWorkerSourceSummary(
    val sourceId: String,
    val pluginId: String,
    val displayName: String,
    val description: String = "",
    val createdAt: Long,
    val lastModified: Long,
    val pathLabel: String,
    val hasPluginCode: Boolean,
    val hasBuildGradle: Boolean,
    val latestBuild: IpekMcpWorkerVersionSummary? = null,
)
