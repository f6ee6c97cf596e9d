/*
 * Snapshots one schedule as registered on the device. It joins project, workflow and schedule
 * names and ids with the schedule revision, rules digest, definition, control state and health
 * state.
 */
package com.quameren.desktop.automation.persistence

import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition

/**
 * Only healthReasonCode and nextPlannedAt may be null. synchronizedAt and refreshedAt are kept as
 * separate Long timestamps.
 */
public data class DeviceAutomationRegistration(
    val projectId: String,
    val scheduleId: String,
    val workflowId: String,
    val projectName: String,
    val workflowName: String,
    val scheduleName: String,
    val projectLocation: String,
    val scheduleRevision: Long,
    val rulesDigest: String,
    val definition: WorkflowScheduleDefinition,
    val controlState: AutomationControlState,
    val healthState: String,
    val healthReasonCode: String?,
    val nextPlannedAt: Long?,
    val operationId: String,
    val synchronizedAt: Long,
    val refreshedAt: Long,
)
