/*
 * Holds one inspected input source as a record: attachment, type, status and detail text, plus
 * optional worker, port, path and pinned-run identifiers.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * The optional identifiers default to null, so decoding accepts input that lacks them.
 */
@Serializable
data class IpekMcpInputSourceInspection(
    val attachment: String,
    val type: String,
    val status: String,
    val sourceWorkerId: String? = null,
    val sourceWorkerName: String? = null,
    val outputPortId: String? = null,
    val path: String? = null,
    val pinnedRunId: String? = null,
    val pinnedArtifactManifestId: String? = null,
    val detail: String,
)
