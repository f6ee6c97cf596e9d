/*
 * Holds the inputs for deleting one schedule: its id, the revision the caller expects, an
 * operation id and the actor; actorClient may be null.
 */
package com.quameren.desktop.automation.persistence

public data class DeleteAutomationScheduleCommand(
    val scheduleId: String,
    val expectedRevision: Long,
    val operationId: String,
    val actorType: ActorType,
    val actorClient: String?,
)
