/*
 * Contract for storing workflows and their pinned artifacts. Two default methods are built on the
 * abstract ones: observeWorkflowItems wraps each observed workflow as WorkflowLoadResult.Loaded,
 * and updateWorkflow applies a transform to a stored workflow.
 */
package com.quameren.desktop.domain.preferences

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

interface WorkflowRepository {
    fun findWorkflow(id: String): Workflow?
    fun listPinnedArtifacts(id: String): List<PinnedArtifact>
    fun observeWorkflows(): Flow<List<Workflow>>

    fun observeWorkflowItems(): Flow<List<WorkflowLoadResult>> {
        return observeWorkflows().map { workflows ->
            workflows.map(WorkflowLoadResult::Loaded)
        }
    }

    fun resolvePinnedArtifacts(refs: List<PinnedArtifactRef>): List<PinnedArtifact>

    suspend fun deleteWorkflow(id: String)

    suspend fun pinArtifact(artifact: PinnedArtifact)

    suspend fun unpinArtifacts(id: String)

    suspend fun saveWorkflow(workflow: Workflow)

    suspend fun updateWorkflow(
        id: String,
        transform: (Workflow) -> Workflow,
    ): Workflow? {
        val current = findWorkflow(id) ?: return null
        val updated = transform(current)
        // The transform must keep the id. Otherwise an IllegalArgumentException is thrown before
        // anything is saved.
        if (updated.id != id) {
            throw IllegalArgumentException("Workflow update cannot change workflow id from $id to ${updated.id}")
        }
        // Only persist when the transform produced a new instance
        if (updated !== current) {
            saveWorkflow(updated)
        }
        // Reads the workflow again after saving so the caller gets the stored form, and falls back
        // to the transformed value if that lookup finds nothing. A transform such as { it } skips
        // the save and returns the current lookup.
        return findWorkflow(id) ?: updated
    }
}
