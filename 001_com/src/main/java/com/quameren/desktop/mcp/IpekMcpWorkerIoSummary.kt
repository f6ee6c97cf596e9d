/*
 * Serializable record that groups one run's worker summaries, input bindings and output manifests
 * under its run and workflow ids.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Every property type, including the element types of the three lists, must itself be serializable
 * for this to compile.
 */
@Serializable
public data class IpekMcpWorkerIoSummary(
    val runId: String,
    val workflowId: String,
    val workers: List<IpekMcpWorkerRunSummary>,
    val inputBindings: List<IpekMcpInputBindingSummary>,
    val outputManifests: List<IpekMcpWorkerOutputSummary>,
)
