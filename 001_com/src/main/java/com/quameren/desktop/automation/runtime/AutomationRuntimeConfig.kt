/*
 * Holds the timing, batching and failure limits for the automation runtime, mostly in
 * milliseconds; maxFailureBackoffMs works out to 1,800,000 ms (30 minutes).
 */
package com.quameren.desktop.automation.runtime

data class AutomationRuntimeConfig(
    val startupSettleMs: Long = 10_000,
    val maxSleepMs: Long = 30_000,
    val claimLeaseMs: Long = 120_000,
    val normalLatenessGraceMs: Long = 60_000,
    val dueBatchSize: Int = 100,
    val projectionRecoveryIntervalMs: Long = 300_000,
    val failureBackoffBaseMs: Long = 60_000,
    val maxFailureBackoffMs: Long = 30L * 60L * 1000L,
    val autoPauseAfterConsecutiveFailures: Int = 3,
)
