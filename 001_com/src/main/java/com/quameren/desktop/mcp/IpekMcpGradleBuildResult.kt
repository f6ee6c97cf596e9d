/*
 * Carries a Gradle build's outcome: success flag, nullable exit code, output and error text,
 * timeout flag, optional Gradle source and optional toolchain problem.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.data.services.BuildToolsProblem

data class IpekMcpGradleBuildResult(
    val success: Boolean,
    val exitCode: Int?,
    val output: String,
    val error: String,
    val timedOut: Boolean = false,
    val gradleSource: String? = null,
    val toolchainFailure: BuildToolsProblem? = null,
)
