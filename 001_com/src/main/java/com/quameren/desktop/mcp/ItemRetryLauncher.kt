/*
 * Launches an item redrive for one task, first offering the run to the service's workflow run
 * coordinator with the stored itemization entry. If no coordinator is wired or it returns no
 * handle, it falls back to the injected execute function. A coordinator run is awaited, and its
 * final state is pushed back into the service before the result returns.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.logging.LoggerContext
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.RunRequest
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationResult

import java.io.File

/** Runs the item redrive through the coordinator when one is wired, else through [execute]. */
private class ItemRetryLauncher(
    private val service: IpekMcpRunTaskService,
    private val taskId: String,
    private val project: Project,
    private val workflow: Workflow,
    private val startedByClient: String,
    private val preparation: ItemizationResult.ItemizationEntry,
    private val execute: (suspend (
        Workflow, File, ItemizationResult.ItemizationEntry, LoggerContext, (WorkflowExecutionState) -> Unit, String,
    ) -> Result<Unit>)?,
    private val startedBy: String,
) {
    suspend operator fun invoke(logger: LoggerContext, onTransition: (WorkflowExecutionState) -> Unit): Result<Unit> {
        val coordinator = service.workflowRunCoordinator
        if (coordinator != null) {
            val handle = coordinator.start(
                request = RunRequest(
                    taskId = taskId,
                    projectId = project.id,
                    projectRoot = File(project.folderPath),
                    workflowId = workflow.id,
                    source = RunSource.ITEM_REDRIVE,
                    startedBy = startedByClient,
                ),
                workflow = workflow,
                preparation = preparation,
                logger = logger,
                onTransition = onTransition,
            )
            // A null handle means the coordinator did not take the run, so control falls through
            // to the direct execute path below.
            if (handle != null) {
                val result = handle.await()
                // This runs only after await, so the state read here is the one the handle holds
                // once the run has finished.
                service.reflectCoordinatorTerminal(taskId, handle.state().value)
                return result
            }
        }
        // Callers must supply execute whenever the coordinator can be absent or decline, because a
        // null here throws NullPointerException. This path passes startedBy, whereas the
        // coordinator request uses startedByClient.
        return execute!!(workflow, File(project.folderPath), preparation, logger, onTransition, startedBy)
    }
}
