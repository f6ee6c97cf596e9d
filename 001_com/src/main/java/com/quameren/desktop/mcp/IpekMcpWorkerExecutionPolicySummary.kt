/*
 * Serializable record of one worker's time limits: an optional silence warning, stall and total
 * timeouts with modes, and a note on when they apply.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Only silenceWarningSeconds and applicability have defaults, so every other field must be given.
 */
@Serializable
data class IpekMcpWorkerExecutionPolicySummary(
    val workerId: String,
    val displayName: String,
    val silenceWarningSeconds: Long? = null,
    val stallTimeoutMode: String,
    val stallTimeoutSeconds: Long,
    val totalTimeoutMode: String,
    val totalTimeoutSeconds: Long,
    val applicability: String = "Enforced when the worker uses context.managedProcessRunner; otherwise activity is unavailable.",
)
