/*
 * Serializable snapshot of one worker input port, pairing its identity and policy strings with
 * source counts by kind and the inspected sources.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * The counts and the flag are stored exactly as passed and are not derived from sources.
 */
@Serializable
data class IpekMcpInputPortInspection(
    val workerId: String,
    val workerName: String,
    val portId: String,
    val portLabel: String,
    val required: Boolean,
    val cardinality: String,
    val resolutionPolicy: String,
    val attachedSourceCount: Int,
    val connectionSourceCount: Int,
    val bindingSourceCount: Int,
    val hasConnectionAndBinding: Boolean,
    val sources: List<IpekMcpInputSourceInspection>,
)
