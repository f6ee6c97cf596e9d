/*
 * Serializable record pairing a route and join with one target worker input port and the source
 * output references listed for it.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the encoder and decoder, so properties are encoded under their
 * declared names.
 */
@Serializable
data class IpekMcpExclusiveInputGroupCandidateSummary(
    val routeId: String,
    val joinId: String,
    val targetWorkerId: String,
    val targetInputPortId: String,
    val sources: List<IpekMcpOutputRefSummary>,
)
