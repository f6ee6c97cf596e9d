/*
 * Reads the workflow list once, suspending until the repository's flow emits. It returns an empty
 * list when the registry has no workflow repository.
 */
package com.quameren.desktop.di

import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.RepositoryRegistry
import kotlinx.coroutines.flow.first

private class LoadWorkflowsSuspend(
    private val repositoryRegistry: RepositoryRegistry,
) {
    suspend fun loadWorkflows(): List<Workflow> {
        return repositoryRegistry.workflowRepository?.observeWorkflows()?.first() ?: emptyList()
    }
}
