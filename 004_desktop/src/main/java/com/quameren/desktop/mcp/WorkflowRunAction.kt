/*
 * Wraps one MCP-requested workflow run for a task as a suspend callable. With a run coordinator it
 * starts a run tagged EXTERNAL_MCP, keyed by the task id and optionally pinned to an expected run
 * spec hash. It then awaits that run and copies the final state onto the task. Without a started
 * run it passes the same inputs to the service's direct workflow execution.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.LargeFanOutAuthorization
import com.quameren.desktop.domain.usecases.builder.RunRequest

import java.io.File

/**
 * Starts an MCP-requested workflow run through the service's run coordinator
 * when one is wired, reflecting its terminal state on the task; otherwise
 * falls back to the service's direct workflow execution.
 */
internal class WorkflowRunAction(
    private val service: IpekMcpRunTaskService,
    private val taskId: String,
    private val project: Project,
    private val workflow: Workflow,
    private val startedByClient: String,
    private val expectedRunSpecHash: String?,
    private val largeFanOutAcknowledged: Boolean,
    private val startedBy: String,
) {
    suspend operator fun invoke(
        ctx: UiLoggerContext,
        onExecutionState: (WorkflowExecutionState) -> Unit,
    ): Result<Unit> {
        // Null means no coordinator is wired or startRun returned null. Either way the direct
        // execution path below runs.
        val active = service.workflowRunCoordinator?.startRun(
            request =
                RunRequest(
                    runRequestId = taskId,
                    projectId = project.id,
                    projectRoot = File(project.folderPath),
                    workflowId = workflow.id,
                    source = RunSource.EXTERNAL_MCP,
                    sourceClient = startedByClient,
                    expectedRunSpecHash = expectedRunSpecHash,
                    // The acknowledgement only counts when pinned to a run spec hash.
                    largeFanOutAuthorization =
                        if (largeFanOutAcknowledged && expectedRunSpecHash != null) {
                            // Example: acknowledged with hash "h" gives PinnedRunInput("h").
                            // Acknowledged with no hash, or not acknowledged, gives null.
                            LargeFanOutAuthorization.PinnedRunInput(expectedRunSpecHash)
                        } else {
                            null
                        },
                ),
            workflow = workflow,
            logContext = ctx,
            onState = onExecutionState,
        )
        if (active != null) {
            val result = active.awaitCompletion()
            // The state is read only after completion, so the task receives the state at the end
            // of the run. The awaited result is returned as is.
            service.reflectCoordinatorTerminal(taskId, active.stateFlow.value)
            return result
        }
        // This path receives the raw acknowledgement flag and no expected run spec hash, so the
        // pinning above is not applied here. How the flag is checked is up to executeWorkflow.
        return service.executeWorkflow(
            workflow,
            File(project.folderPath),
            ctx,
            onExecutionState,
            startedBy,
            startedByClient,
            largeFanOutAcknowledged,
        )
    }
}
