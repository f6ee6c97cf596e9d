/*
 * Bundles everything reported about one run into a single kotlinx-serializable value, nesting
 * per-worker, connection, binding, output and control summaries under the run's summary.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so input lacking primaryOutput or the
 * control fields still decodes, to null, empty, zero and false.
 */
@Serializable
data class IpekMcpRunDetail(
    val summary: IpekMcpRunSummary,
    val primaryOutput: IpekMcpRunPrimaryOutputSummary? = null,
    val workers: List<IpekMcpWorkerRunSummary>,
    val connections: List<IpekMcpConnectionSummary>,
    val inputBindings: List<IpekMcpInputBindingSummary>,
    val outputManifests: List<IpekMcpWorkerOutputSummary>,
    val controls: List<IpekMcpControlRunSummary> = emptyList(),
    val controlCount: Int = 0,
    val controlsTruncated: Boolean = false
)
