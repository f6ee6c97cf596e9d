package com.quameren.desktop.domain.models.builder

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Saved workflow template.
 *
 * @property templateName Workflow name.
 * @property description Optional description.
 * @property workflowJson Serialized workflow as JSON.
 * @property workerCount Number of workers in the workflow.
 * @property connectionCount Number of connections in the workflow.
 * @property requiredWorkersJson Serialized JSON list of required workers.
 * @property createdAt Creation time in epoch milliseconds.
 */
@Serializable
data class WorkflowTemplate(
    val id: String = UUID.randomUUID().toString(),
    val templateName: String,
    val description: String = "",
    val workflowJson: String,
    val workerCount: Int = 0,
    val connectionCount: Int = 0,
    val requiredWorkersJson: String = "[]", // JSON list, empty by default
    val createdAt: Long = System.currentTimeMillis()
)
