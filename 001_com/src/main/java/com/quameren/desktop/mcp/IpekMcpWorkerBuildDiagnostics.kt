/*
 * Serializable record of a worker build's diagnostics; every field has a default, so absent keys
 * decode to null or empty values.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerBuildDiagnostics(
    val versionNumber: Int? = null,
    val status: String? = null,
    val buildLogTail: String = "",
    val compilerHints: List<String> = emptyList(),
    val sourceSummary: String = ""
)
