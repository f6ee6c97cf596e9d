/*
 * Serializable summary of a plugin's worker tests: fixtures, recent runs, an optional report, a
 * possibly truncated artifact preview, and a datastore snapshot candidate.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only pluginId is required when decoding; every other field falls back to its null, empty or
 * false default when absent.
 */
@Serializable
data class IpekMcpWorkerTestsSummary(
    val pluginId: String,
    val fixtureRevision: String? = null,
    val fixtures: List<IpekMcpWorkerTestFixtureSummary> = emptyList(),
    val recentRuns: List<IpekMcpWorkerTestSummary> = emptyList(),
    val report: IpekMcpWorkerTestSummary? = null,
    val artifactPreview: String? = null,
    val artifactPreviewTruncated: Boolean = false,
    val datastoreSnapshotCandidate: IpekMcpWorkerTestSnapshotCandidate? = null,
)
