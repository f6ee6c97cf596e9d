/*
 * Carries the identity and optional schedule and trigger context of one workflow run; five fields
 * are required, and the rest default to null, an empty executor map, or a function returning null.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.workerplugin.sdk.TriggerExecutionContext

/**
 * terminalStatusOverride is read by calling it, so its result can change after construction.
 */
data class WorkflowRunMetadata(
    val projectId: String,
    val runRequestId: String,
    val source: RunSource,
    val workflowRevision: String,
    val runSpecHash: String,
    val controlFlowPlanDigest: String? = null,
    val scheduleId: String? = null,
    val occurrenceId: String? = null,
    val plannedAt: Long? = null,
    val triggerContextJson: String? = null,
    val timezoneId: String? = null,
    val timezoneRulesVersion: String? = null,
    val triggerExecutionContext: TriggerExecutionContext? = null,
    val leasedExecutors: Map<String, WorkerExecutor2> = emptyMap(),
    val terminalStatusOverride: () -> WorkflowRunStatus? = { null }
)
