/*
 * Maps stored strings, exceptions and occurrence states to run outcomes, reason codes and failure
 * codes. It also detects SQLite lock contention anywhere in a cause chain and reads the newest
 * time-zone rules version for a zone.
 */
package com.quameren.desktop.automation.runtime

import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import java.time.DateTimeException
import java.time.zone.ZoneRulesProvider
import java.util.Locale

/**
 * Matching is exact and case-sensitive, so any other text, such as "succeeded" or "RUNNING", falls
 * back to FAILED.
 */
internal fun parseOutcome(value: String): CoordinatedRunStatus =
    when (value) {
        "SUCCEEDED" -> CoordinatedRunStatus.SUCCEEDED
        "PARTIAL_SUCCESS" -> CoordinatedRunStatus.PARTIAL_SUCCESS
        "BLOCKED" -> CoordinatedRunStatus.BLOCKED
        "TIMED_OUT" -> CoordinatedRunStatus.TIMED_OUT
        "CANCELLED" -> CoordinatedRunStatus.CANCELLED
        "HUNG" -> CoordinatedRunStatus.HUNG
        else -> CoordinatedRunStatus.FAILED
    }

// Walks the cause chain looking for SQLite lock contention.
internal fun Throwable.isSqliteBusy(): Boolean =
    generateSequence(this) { current -> current.cause }
        .any { current ->
            val message = current.message.orEmpty().lowercase(Locale.ROOT)
            // Lowercasing with Locale.ROOT lets "SQLITE_BUSY" match, and a null message becomes
            // empty and matches neither phrase.
            message.contains("sqlite_busy") || message.contains("database is locked")
        }

/**
 * Any state other than MISSED, PAUSED or COALESCED yields null.
 */
internal fun OccurrenceState.catchUpReason(previousZoneVersion: String): String? = when (this) {
    OccurrenceState.MISSED -> "MISSED_DURING_RECOVERY"
    // For PAUSED, the caller's zone version string itself is returned instead of a fixed code.
    OccurrenceState.PAUSED -> previousZoneVersion
    OccurrenceState.COALESCED -> "CATCH_UP_COALESCED"
    else -> null
}

/**
 * DateTimeException and its subclasses, such as ZoneRulesException, get the time-zone code, and
 * every other error gets the generic code.
 */
internal fun reconciliationFailureCode(error: Throwable): String = when (error) {
    is DateTimeException -> "TIMEZONE_OR_RULE_UNSUPPORTED"
    else -> "AUTOMATION_RECONCILIATION_FAILED"
}

internal fun latestZoneVersion(zoneId: String): String? = runCatching {
    // An unknown zone id or an empty map makes this throw, and runCatching turns that into null;
    // lastKey takes the greatest version key.
    ZoneRulesProvider.getVersions(zoneId).lastKey()
}.getOrNull()
