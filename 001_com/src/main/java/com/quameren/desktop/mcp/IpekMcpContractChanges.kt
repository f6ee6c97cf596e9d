/*
 * Serializable record comparing against an earlier numbered version, with optional deltas for
 * parameters, input ports and output ports.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only comparedToVersion and complete lack defaults, so decoding fails when either is missing; all
 * other fields may be absent.
 */
@Serializable
internal data class IpekMcpContractChanges(
    val comparedToVersion: Int,
    val basis: String? = null,
    val complete: Boolean,
    val notCompared: List<String> = emptyList(),
    val reason: String? = null,
    val parameters: IpekMcpContractDelta? = null,
    val inputPorts: IpekMcpContractDelta? = null,
    val outputPorts: IpekMcpContractDelta? = null,
    val rewiring: String? = null,
)
