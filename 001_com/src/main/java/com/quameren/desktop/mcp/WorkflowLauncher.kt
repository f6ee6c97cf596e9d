/*
 * Launches an external MCP workflow run for one task, preferring the service's workflow run
 * coordinator and otherwise calling the service's own executeWorkflow. The coordinator request
 * carries the expected run spec hash. Only an acknowledged large fan-out also gets a hash guard
 * built from that hash. A started handle is awaited, and its final state is reflected back into
 * the service before the result returns.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.logging.LoggerContext
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.RunRequest
import com.quameren.desktop.domain.usecases.builder.RunSpecGuard

import java.io.File

/** Runs the workflow through the coordinator when one is wired, else through [IpekMcpRunTaskService.executeWorkflow]. */
private class WorkflowLauncher(
    private val service: IpekMcpRunTaskService,
    private val taskId: String,
    private val project: Project,
    private val workflow: Workflow,
    private val startedByClient: String,
    private val expectedRunSpecHash: String?,
    // Only an acknowledged large fan-out launch passes its expected hash as a guard.
    private val largeFanOutAcknowledged: Boolean,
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
                    source = RunSource.EXTERNAL_MCP,
                    startedBy = startedByClient,
                    expectedRunSpecHash = expectedRunSpecHash,
                    guard = if (largeFanOutAcknowledged && expectedRunSpecHash != null) {
                        // This branch is reached only when the launch is acknowledged and the hash
                        // is non-null. A hash without acknowledgement still travels as
                        // expectedRunSpecHash, just unguarded.
                        RunSpecGuard.ExpectedHash(expectedRunSpecHash)
                    } else {
                        null
                    },
                ),
                workflow = workflow,
                logger = logger,
                onTransition = onTransition,
            )
            // No handle means the coordinator did not start the run, so execution falls back to
            // executeWorkflow below.
            if (handle != null) {
                val result = handle.await()
                service.reflectCoordinatorTerminal(taskId, handle.state().value)
                return result
            }
        }
        // The fallback receives both startedBy and startedByClient plus the acknowledgement flag,
        // but no expected run spec hash.
        return service.executeWorkflow(
            workflow, File(project.folderPath), logger, onTransition, startedBy, startedByClient,
            largeFanOutAcknowledged,
        )
    }
}
