/*
 * Small translation helpers for reconciliation: reason strings for occurrence targets, run
 * statuses parsed from stored names, the newest time-zone rules version, and failure codes derived
 * from error types.
 */
package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.persistence.AutomationOccurrenceTarget
import com.quameren.desktop.domain.usecases.builder.WorkerRunStatus
import java.time.DateTimeException
import java.time.zone.ZoneRulesProvider

/**
 * Only MISSED, PAUSED and COALESCED get a reason, so DUE and any other target yield null.
 */
fun mapActionReason(target: AutomationOccurrenceTarget, pausedReason: String): String? = when (target) {
    AutomationOccurrenceTarget.MISSED -> "MISSED_DURING_RECOVERY"
    AutomationOccurrenceTarget.PAUSED -> pausedReason
    AutomationOccurrenceTarget.COALESCED -> "CATCH_UP_COALESCED"
    else -> null
}

/**
 * Matching is by exact enum name, so an unknown or differently cased value such as "succeeded"
 * falls back to FAILED.
 */
fun toRunOutcome(raw: String): WorkerRunStatus = when (raw) {
    WorkerRunStatus.SUCCEEDED.name -> WorkerRunStatus.SUCCEEDED
    WorkerRunStatus.PARTIAL_SUCCESS.name -> WorkerRunStatus.PARTIAL_SUCCESS
    WorkerRunStatus.BLOCKED.name -> WorkerRunStatus.BLOCKED
    WorkerRunStatus.TIMED_OUT.name -> WorkerRunStatus.TIMED_OUT
    WorkerRunStatus.CANCELLED.name -> WorkerRunStatus.CANCELLED
    WorkerRunStatus.HUNG.name -> WorkerRunStatus.HUNG
    else -> WorkerRunStatus.FAILED
}

/**
 * Takes the highest version key known for the zone; an unknown zone id throws inside runCatching
 * and yields null.
 */
fun lookupLatestZoneVersion(zoneId: String): String? = runCatching {
    ZoneRulesProvider.getVersions(zoneId).lastKey()
}.getOrNull()

/**
 * DateTimeException gets its own code; every other error maps to the generic reconciliation
 * failure.
 */
fun toFailureCode(error: Throwable): String = when (error) {
    is DateTimeException -> "TIMEZONE_OR_RULE_UNSUPPORTED"
    else -> "AUTOMATION_RECONCILIATION_FAILED"
}

// Walks the cause chain looking for SQLite lock contention.
fun hasBusyMessage(error: Throwable): Boolean =
    generateSequence(error, Throwable::cause).any { cause ->
        val message = cause.message.orEmpty().lowercase()
        "sqlite_busy" in message || "database is locked" in message
    }
