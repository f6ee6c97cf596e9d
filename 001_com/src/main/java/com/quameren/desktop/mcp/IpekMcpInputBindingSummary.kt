/*
 * Records which sources feed one worker's input port, as a serializable value.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Each source list defaults to empty, so decoded input may leave out any list it does not use.
 */
@Serializable
data class IpekMcpInputBindingSummary(
    val workerId: String,
    val inputPortId: String,
    val sourceType: String,
    val userFiles: List<String> = emptyList(),
    val userFolders: List<String> = emptyList(),
    val workerOutputs: List<IpekMcpOutputRefSummary> = emptyList(),
    val pinnedArtifacts: List<IpekMcpPinnedArtifactRefSummary> = emptyList(),
)
