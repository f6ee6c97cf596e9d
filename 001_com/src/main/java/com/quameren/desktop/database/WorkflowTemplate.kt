/*
 * Holds one workflow template as an immutable value, with the workflow and required workers kept
 * as plain strings.
 */
package com.quameren.desktop.database

data class WorkflowTemplate(
    val id: String,
    val templateName: String,
    val description: String,
    val workflowJson: String,
    val workerCount: Long,
    val connectionCount: Long,
    val requiredWorkersJson: String,
    val createdAt: Long
)
