/*
 * Adapts WorkflowRunner.runWorkflow to a seven-argument suspend function type, so callers can
 * start a run through a plain function value.
 */
package com.quameren.desktop.di

import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import java.io.File

/**
 * Starts a workflow run through [WorkflowRunner] and returns its result.
 */
class WorkflowExecutionStarter(
    private val state: WorkflowRunner,
) : suspend (
    Workflow,
    File,
    UiLoggerContext,
    (WorkflowExecutionState) -> Unit,
    String,
    String,
    Boolean,
) -> Result<Unit> {
    override suspend fun invoke(
        workflow: Workflow,
        file: File,
        logger: UiLoggerContext,
        onUpdate: (WorkflowExecutionState) -> Unit,
        workflowRunId: String,
        ownerId: String,
        openReviewerOnCompletion: Boolean,
    ): Result<Unit> {
        // Named arguments keep the two String parameters, run id and then owner id, from being
        // swapped by position without any compile error. The runner's Result is returned without
        // change.
        return state.runWorkflow(
            workflow = workflow,
            file = file,
            onUpdate = onUpdate,
            logger = logger,
            workflowRunId = workflowRunId,
            ownerId = ownerId,
            openReviewerOnCompletion = openReviewerOnCompletion,
        )
    }
}
