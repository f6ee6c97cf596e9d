/*
 * Holds one persisted automation schedule: workflow link, control and registry sync states,
 * definition, revision, rules digest and lifecycle timestamps.
 */
package com.quameren.desktop.automation.persistence

import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition

/**
 * Data class equality covers every field, so two rows that differ only in updatedAt are unequal.
 */
data class StoredAutomationSchedule(
    val id: String,
    val workflowId: String,
    val workflowName: String,
    val name: String,
    val controlState: AutomationControlState,
    val registrySyncState: SyncState,
    val pendingRegistryOperationId: String?,
    val definition: WorkflowScheduleDefinition,
    val revision: Long,
    val rulesDigest: String,
    val unattendedFanOutPolicyJson: String?,
    val enabledAt: Long?,
    val pausedAt: Long?,
    val completedAt: Long?,
    val deletedAt: Long?,
    val createdAt: Long,
    val updatedAt: Long,
)
