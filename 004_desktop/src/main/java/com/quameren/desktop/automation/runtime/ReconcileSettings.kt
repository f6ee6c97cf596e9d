package com.quameren.desktop.automation.runtime

/**
 * Timing and limits of the automation runtime's reconcile loop: how often it polls, how many due
 * registrations one pass takes, how long claims and run leases last, and when failures back off or
 * pause a schedule. The defaults are the values the runtime's comments work through.
 */
data class ReconcileSettings(
    /** Delay before the first pass after start. */
    val initialDelayMs: Long = 0L,
    /** Poll interval of the loop when nothing is due sooner. */
    val basePeriodMs: Long = 60_000L,
    /** Longest wait between two passes. */
    val maxIntervalMs: Long = 60_000L,
    /** Upper bound of the poll interval. */
    val periodCeilingMs: Long = 300_000L,
    /** Due registrations taken per pass. */
    val batchSize: Int = 50,
    /** A gap since the last idle pass longer than this counts as a wake from sleep. */
    val suspendThresholdMs: Long = 180_000L,
    /** Registration failure retry: first delay and cap. */
    val baseRetryDelayMs: Long = 1_000L,
    val maxRetryDelayMs: Long = 300_000L,
    /** Start-attempt retry: first delay and cap of the doubling backoff. */
    val retryBaseDelayMillis: Long = 1_000L,
    val maxBackoffMillis: Long = 30_000L,
    /** How long this device's claim on a pending occurrence lasts. */
    val claimLeaseMillis: Long = 60_000L,
    /** Run lease, renewed at half its duration while the run is active. */
    val leaseDurationMs: Long = 60_000L,
    /** Wait before an occurrence whose run is still active is looked at again. */
    val activeRunRecheckDelay: Long = 30_000L,
    /** A start later than this after its planned time is marked late. */
    val lateStartThresholdMs: Long = 5_000L,
    /** Occurrences older than this are recorded but not run on catch-up. */
    val catchUpMaxAgeMillis: Long = 86_400_000L,
    /** Recent failures that pause an occurrence and its schedule; zero or less turns it off. */
    val failureBudget: Int = 3,
    /** Failure streak that auto-pauses a schedule; zero or less turns it off. */
    val maxLifetimeFailures: Int = 3,
    /** Interval of the registry sync pass over all projects' schedules. */
    val registrySyncIntervalMillis: Long = 60_000L,
)
