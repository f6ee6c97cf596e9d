package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.WorkflowRevision
import com.quameren.desktop.domain.usecases.builder.WorkflowRevisions

/**
 * The revision of this workflow as used by the MCP layer.
 */
internal fun Workflow.mcpRevision(): WorkflowRevision = WorkflowRevisions.of(this)

/**
 * Token form of the revision, taken from WorkflowRevisions just as mcpRevision is.
 */
internal fun Workflow.mcpRevisionToken(): String = WorkflowRevisions.tokenFor(this)
