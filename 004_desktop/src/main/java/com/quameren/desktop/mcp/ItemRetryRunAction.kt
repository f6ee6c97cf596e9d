/*
 * Wraps one item-retry run for an MCP task as a suspend callable. It prefers the service's
 * workflow run coordinator, whose request uses the task id as run request id and ITEM_REDRIVE as
 * source, and waits for that run to finish. With no active coordinator run it calls the injected
 * execute function with the same workflow, project folder and retry preparation.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.RunRequest
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan.ItemRetryRequest

import java.io.File

/**
 * Runs a targeted item retry through the service's run coordinator when one
 * is wired, reflecting its terminal state on the task; otherwise falls back
 * to [execute].
 */
internal class ItemRetryRunAction(
    private val service: IpekMcpRunTaskService,
    private val taskId: String,
    private val project: Project,
    private val workflow: Workflow,
    private val startedByClient: String,
    private val preparation: ItemRetryRequest,
    private val execute: (suspend (
        Workflow,
        File,
        ItemRetryRequest,
        UiLoggerContext,
        (WorkflowExecutionState) -> Unit,
        startedBy: String,
    ) -> Result<Unit>)?,
    private val startedBy: String,
) {
    suspend operator fun invoke(
        ctx: UiLoggerContext,
        onExecutionState: (WorkflowExecutionState) -> Unit,
    ): Result<Unit> {
        // Null here means either no coordinator is wired or retryItems returned null. Both take
        // the execute path below.
        val active = service.workflowRunCoordinator?.retryItems(
            request =
                RunRequest(
                    runRequestId = taskId,
                    projectId = project.id,
                    projectRoot = File(project.folderPath),
                    workflowId = workflow.id,
                    source = RunSource.ITEM_REDRIVE,
                    sourceClient = startedByClient,
                ),
            workflow = workflow,
            retry = preparation,
            logContext = ctx,
            onState = onExecutionState,
        )
        if (active != null) {
            // The state is read only after awaitCompletion returns, so the task receives the state
            // at completion. The awaited result is returned unchanged.
            val result = active.awaitCompletion()
            service.reflectCoordinatorTerminal(taskId, active.stateFlow.value)
            return result
        }
        // execute must be non-null whenever no coordinator run starts. A null execute makes the !!
        // throw NullPointerException.
        return execute!!(
            workflow,
            File(project.folderPath),
            preparation,
            ctx,
            onExecutionState,
            startedBy,
        )
    }
}
