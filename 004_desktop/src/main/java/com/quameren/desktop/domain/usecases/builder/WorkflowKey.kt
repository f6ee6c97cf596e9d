/*
 * Pairs a project id with a workflow id; equality compares both.
 */
package com.quameren.desktop.domain.usecases.builder

public data class WorkflowKey(
    val projectId: String,
    val workflowId: String,
)
