package com.quameren.desktop.di

import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.RepositoryRegistry
import kotlinx.coroutines.flow.first

/**
 * Returns the first emission of the current workflow list, or
 * `emptyList()` if there is no workflow repository.
 */
class FirstWorkflowsLoader(
    private val state: RepositoryRegistry,
) : suspend () -> List<Workflow> {
    suspend fun loadWorkflows(): List<Workflow> {
        // Returns an empty list when there is no repository. Otherwise suspends until the first
        // emission of the flow, then stops collecting.
        return state.workflowRepository?.observeWorkflows()?.first() ?: emptyList()
    }

    override suspend fun invoke(): List<Workflow> {
        return loadWorkflows()
    }
}
