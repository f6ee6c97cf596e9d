/*
 * Closes the open project only if it is the one the caller expected. When no project is open, or
 * the open project's id differs, it returns a failed Result holding an AgentStateException instead
 * of throwing.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.agentcontrol.AgentStateException
import kotlinx.coroutines.CoroutineScope

private class ProjectMatchAction(
    private val viewModel: WorkflowManagerViewModel,
    private val expectedProjectId: String,
) : suspend (CoroutineScope) -> Result<Unit> {
    override suspend operator fun invoke(scope: CoroutineScope): Result<Unit> {
        val project = viewModel.uiState.value.currentProject
        if (project == null) {
            return Result.failure(AgentStateException("No Acme project is currently open."))
        }
        if (project.id != expectedProjectId) {
            return Result.failure(
                AgentStateException("The open project changed. Expected $expectedProjectId but found ${project.id}."),
            )
        }
        // Both checks must pass before closing, so a mismatch leaves the open project open.
        viewModel.closeProject()
        return Result.success(Unit)
    }
}
