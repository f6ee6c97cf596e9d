/*
 * Bundles one schedule upsert request: workflow, optional schedule id, definition, target state,
 * expected revision, operation id and actor.
 */
package com.quameren.desktop.automation.persistence

import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition

/**
 * Only the three nullable fields have defaults, so callers must pass all the others.
 */
data class UpsertAutomationScheduleCommand(
    val workflowId: String,
    val scheduleId: String? = null,
    val scheduleName: String,
    val definition: WorkflowScheduleDefinition,
    val targetState: AutomationControlState,
    val expectedRevision: Long,
    val operationId: String,
    val actorType: ActorType,
    val actorClient: String? = null,
    val unattendedFanOutPolicyJson: String? = null,
)
