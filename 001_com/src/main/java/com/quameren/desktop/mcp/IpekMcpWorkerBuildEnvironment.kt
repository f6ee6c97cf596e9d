/*
 * Data record pairing a ready flag and platform string with four toolchain check summaries.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates a serializer, so every property type, including the summary
 * type, must be serializable too.
 */
@Serializable
data class IpekMcpWorkerBuildEnvironment(
    val ready: Boolean,
    val platform: String,
    val jdk: IpekMcpToolchainCheckSummary,
    val gradleWrapper: IpekMcpToolchainCheckSummary,
    val gradleDistribution: IpekMcpToolchainCheckSummary,
    val workerSdk: IpekMcpToolchainCheckSummary,
)
