/*
 * Records one workflow run as a single serializable value: what the run was started from (workflow
 * snapshot, port schemas, connections, input bindings, start point), its lifecycle status and
 * timestamps, and what it produced (per-worker and control states, output and debug manifests,
 * route decisions).
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * Only runId, workflowId, workflowName, runPath and workflowSnapshot lack defaults, so decoding
 * fails without them. A decoded manifest missing createdAt gets the current time, and updatedAt
 * falls back to that createdAt.
 */
@Serializable
data class WorkflowRunManifest(
    val schemaVersion: Int = 1,
    val runId: String,
    val workflowId: String,
    val workflowName: String,
    val runPath: String,
    val startedBy: String = "builder",
    val startedByClient: String? = null,
    val projectId: String? = null,
    val runRequestId: String? = null,
    val source: RunSource? = null,
    val scheduleId: String? = null,
    val occurrenceId: String? = null,
    val plannedAt: Long? = null,
    val triggerContextJson: String? = null,
    val workflowRevision: String? = null,
    val runSpecHash: String? = null,
    val timezoneId: String? = null,
    val timezoneRulesVersion: String? = null,
    val status: WorkflowRunStatus = WorkflowRunStatus.CREATED,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val completedAt: Long? = null,
    val error: String? = null,
    val workflowSnapshot: Workflow,
    val portSchemaSnapshots: List<WorkerPortSchemaSnapshot> = emptyList(),
    val connections: List<WorkflowConnection> = emptyList(),
    val inputBindings: List<WorkflowInputBinding> = emptyList(),
    val runStart: RunStart = RunStart.WorkflowStart,
    val workerStates: List<WorkerRunState> = emptyList(),
    val outputManifests: List<WorkerOutputManifest> = emptyList(),
    val debugArtifactManifests: List<WorkerDebugArtifactManifest> = emptyList(),
    val controlStates: List<ControlRunState> = emptyList(),
    val routeDecisions: List<RouteDecisionSummary> = emptyList(),
    val controlFlowPlanDigest: String? = null
)
