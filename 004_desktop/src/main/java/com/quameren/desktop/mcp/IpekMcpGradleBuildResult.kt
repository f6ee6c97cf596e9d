package com.quameren.desktop.mcp

import com.quameren.desktop.data.services.WorkerToolsStatus

/**
 * Result of a Gradle build run: whether it succeeded, its exit code, captured output and error text,
 * and whether it timed out. [toolchainFailure] is set when the failure comes from the toolchain.
 */
internal data class IpekMcpGradleBuildResult(
    val success: Boolean,
    val exitCode: Int?,
    val output: String,
    val error: String,
    val timedOut: Boolean = false,
    val gradleSource: String? = null,
    val toolchainFailure: WorkerToolsStatus? = null,
)
