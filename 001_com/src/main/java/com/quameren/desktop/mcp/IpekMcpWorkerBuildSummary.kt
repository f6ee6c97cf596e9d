/*
 * Carries a worker build's outcome as serializable data: status and message, plus optional
 * version, exit code, toolchain details and trailing output.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only status and message are required; the other fields default to null or empty text.
 */
@Serializable
data class IpekMcpWorkerBuildSummary(
    val status: String,
    val versionNumber: Int? = null,
    val versionLabel: String? = null,
    val exitCode: Int? = null,
    val message: String,
    val outputTail: String = "",
    val errorTail: String = "",
    val jdkVersion: String? = null,
    val jdkPath: String? = null,
    val gradleVersion: String? = null,
)
