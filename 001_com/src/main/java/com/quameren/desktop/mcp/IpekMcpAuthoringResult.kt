/*
 * Defines one serializable result record that pairs a success flag and message with optional
 * identifiers, revisions, summary lists, untyped workflow and routing JSON, analysis results and
 * follow-up strings.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only ok and message must be given, since every other property has a default. With
 * kotlinx.serialization's default settings, properties left at their defaults are not encoded. The
 * workflow and routing properties stay raw JsonElement trees.
 */
@Serializable
data class IpekMcpAuthoringResult(
    val ok: Boolean,
    val message: String,
    val responseView: String = "compact",
    val workflowId: String? = null,
    val workerId: String? = null,
    val controlId: String? = null,
    val workflowRevision: String? = null,
    val previewWorkflowRevision: String? = null,
    val errorCode: String? = null,
    val dryRun: Boolean = false,
    val appliedOperations: List<IpekMcpPatchOperationResult> = emptyList(),
    val workflows: List<IpekMcpWorkflowSummary> = emptyList(),
    val templates: List<IpekMcpWorkerTemplateSummary> = emptyList(),
    val workflowTemplates: List<IpekMcpWorkflowTemplateSummary> = emptyList(),
    val workflow: JsonElement? = null,
    val outline: IpekMcpWorkflowOutline? = null,
    val inspection: IpekMcpWorkflowInspection? = null,
    val buildContext: IpekMcpWorkflowBuildContext? = null,
    val validation: IpekMcpValidationResult? = null,
    val migration: IpekMcpWorkflowMigration? = null,
    val routing: JsonElement? = null,
    val nextActions: List<String> = emptyList(),
)
