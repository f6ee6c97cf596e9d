/*
 * Holds one workflow run's summary for kotlinx.serialization; fields with defaults may be missing
 * from decoded input and then read as schema version 1, null or an empty list.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import kotlinx.serialization.Serializable

@Serializable
data class WorkflowRunSummary(
    val schemaVersion: Int = 1,
    val runId: String,
    val workflowId: String,
    val workflowName: String,
    val runPath: String,
    val source: RunSource? = null,
    val status: WorkflowRunStatus,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long? = null,
    val error: String? = null,
    val workerIdsWithItems: List<String> = emptyList(),
    val sizeBytes: Long? = null,
) {
    /**
     * The empty companion object gives a receiver for extension functions written as
     * WorkflowRunSummary.Companion members.
     */
    companion object
}
