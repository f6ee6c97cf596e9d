/*
 * Immutable audit record linking an event and its actor to a schedule; the client, operation and
 * both revision fields are nullable.
 */
package com.quameren.desktop.database

data class AutomationAuditEvent(
    val id: String,
    val scheduleId: String,
    val eventType: String,
    val actorType: String,
    val actorClient: String?,
    val operationId: String?,
    val fromRevision: Long?,
    val toRevision: Long?,
    val safeSummaryJson: String,
    val createdAt: Long
)
