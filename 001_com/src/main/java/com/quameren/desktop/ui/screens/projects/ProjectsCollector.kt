/*
 * Collects each emitted project list into the view model's UI state. It adds the repository's
 * current project as the selection and a workflow count per project id. It then calls
 * afterProjectsLoaded.
 */
package com.quameren.desktop.ui.screens.projects

import com.quameren.desktop.domain.models.Project
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ProjectsCollector(
    private val viewModel: ProjectListViewModel
) : FlowCollector<List<Project>> {
    override suspend fun emit(value: List<Project>) {
        collectProjects(value)
    }

    private fun collectProjects(list: List<Project>) {
        val current = viewModel.repository.currentProject
        // countWorkflows2 runs once per project on every emission. If a project id repeats,
        // associate keeps the count from the last occurrence.
        val counts = list.associate { project ->
            project.id to viewModel.repository.countWorkflows2(project.id)
        }
        viewModel.uiState.update {
            it.copy(
                projects = list,
                selectedProjectId = current?.id,
                workflowCounts = counts,
                isCreatingProject = false
            )
        }
        // Runs after the state update, so it sees the new list and counts.
        viewModel.afterProjectsLoaded()
    }
}
