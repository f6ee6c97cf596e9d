package com.quameren.desktop.domain.repository

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import kotlinx.coroutines.flow.Flow

/**
 * Storage of a project's workflows and of the artifacts pinned to them.
 */
interface WorkflowRepository {
    /** The workflows that load; unreadable rows are left out. */
    fun observeWorkflows(): Flow<List<Workflow>>

    /** Every stored workflow, readable or not. */
    fun observeWorkflowItems(): Flow<List<WorkflowLoadResult>>

    fun findWorkflow(workflowId: String): Workflow?

    fun findPinnedArtifacts(workflowId: String): List<PinnedArtifact>

    fun resolvePinnedArtifacts(refs: List<PinnedArtifactRef>): List<PinnedArtifact>

    suspend fun saveWorkflow(workflow: Workflow)

    /**
     * Applies [transform] to the stored workflow and saves the result; null when no workflow has
     * this id.
     */
    suspend fun updateWorkflow(
        workflowId: String,
        transform: (Workflow) -> Workflow,
    ): Workflow?

    suspend fun deleteWorkflow(workflowId: String)

    suspend fun pinArtifact(artifact: PinnedArtifact)

    suspend fun deletePinnedArtifact(artifactId: String)
}
