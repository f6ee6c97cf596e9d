/*
 * One planned schedule occurrence, with an optional window, rule ids as JSON text, a string
 * status, an optional claim owner and expiry, and an optional link to another occurrence id.
 */
package com.quameren.desktop.automation2

data class AutomationPendingOccurrence(
    val occurrenceId: String,
    val projectId: String,
    val scheduleId: String,
    val plannedAt: Long,
    val windowStart: Long?,
    val windowEnd: Long?,
    val ruleIdsJson: String,
    val status: String,
    val reasonCode: String?,
    val absorbedIntoOccurrenceId: String?,
    val claimOwner: String?,
    val claimExpiresAt: Long?,
    val createdAt: Long,
    val updatedAt: Long,
)
