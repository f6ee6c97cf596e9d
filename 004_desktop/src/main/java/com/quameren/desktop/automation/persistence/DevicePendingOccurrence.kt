/*
 * Holds one pending occurrence as plain values: rule ids stay a raw JSON string, status is free
 * text, and the claim owner and claim expiry are optional.
 */
package com.quameren.desktop.automation.persistence

data class DevicePendingOccurrence(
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
