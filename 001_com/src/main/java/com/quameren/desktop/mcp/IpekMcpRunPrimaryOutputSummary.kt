/*
 * Serializable summary of a worker's primary output: its optional port, an explicit flag, and its
 * artifact count and paths.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take those defaults.
 */
@Serializable
data class IpekMcpRunPrimaryOutputSummary(
    val workerId: String,
    val workerName: String,
    val outputPortId: String? = null,
    val outputPortLabel: String? = null,
    val explicit: Boolean = false,
    val artifactCount: Int = 0,
    val artifactPaths: List<String> = emptyList()
)
