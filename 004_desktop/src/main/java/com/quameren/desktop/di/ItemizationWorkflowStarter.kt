/*
 * Adapts WorkflowRunner.runItemizedWorkflow to a six-argument suspend function type, so callers
 * can hold this starter as a plain function value.
 */
package com.quameren.desktop.di

import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan
import java.io.File

/**
 * Starts an itemized workflow run through [WorkflowRunner] and returns its result.
 */
class ItemizationWorkflowStarter(
    private val state: WorkflowRunner,
) : suspend (
    Workflow,
    File,
    ItemizationPlan.ItemRetryRequest,
    UiLoggerContext,
    (WorkflowExecutionState) -> Unit,
    String,
) -> Result<Unit> {
    override suspend fun invoke(
        workflow: Workflow,
        file: File,
        itemizationOptions: ItemizationPlan.ItemRetryRequest,
        logger: UiLoggerContext,
        onState: (WorkflowExecutionState) -> Unit,
        ownerId: String,
    ): Result<Unit> {
        // Every argument is forwarded by name without change. The runner's Result is returned as
        // is, so any failure reaches the caller without being wrapped or logged here.
        return state.runItemizedWorkflow(
            workflow = workflow,
            file = file,
            itemizationOptions = itemizationOptions,
            logger = logger,
            onState = onState,
            ownerId = ownerId,
        )
    }
}
