/*
 * Runs one prepared workflow for a tab as the body of a coroutine. It saves the workflow,
 * re-checks that the prepared run spec hash still fits the tab's current state, marks the tab
 * running, starts the run through the execution use case and suspends until the run ends. The
 * save-error, missing-tab and stale-run returns all happen before the tab is marked running. The
 * success, failure, cancellation and thrown-error endings each clear isRunning, runRequestId and
 * executionJob, then call setRunning and sourceResolver.release in that order.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.Category
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.LargeFanOutAuthorization
import com.quameren.desktop.ui.screens.builder.components.EditorState
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.io.File
import java.util.concurrent.CancellationException

/**
 * expectedRunSpecHash is used three times: for the stale check, in the RunRequest, and as the
 * pinned-input authorization when pinInputs is true.
 */
private class RunWorkflowCoroutine(
    private val viewModel: WorkflowManagerViewModel,
    private val workflow: Workflow,
    private val tabId: String,
    private val expectedRunSpecHash: String,
    private val projectRoot: File,
    private val project: Project,
    private val source: RunSource,
    private val pinInputs: Boolean,
) : suspend CoroutineScope.() -> Unit {
    /**
     * The scope's Job is stored in the tab state below. Cancelling that Job while the run is
     * awaited ends in the CancellationException branch.
     */
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // A non-null result is an error message. The failure is recorded under the
            // load_workers stage and the run never starts, so there is no running state to undo.
            val saveError = viewModel.saveWorkflow(workflow)
            if (saveError != null) {
                viewModel.refreshWorkflow(saveError)
                viewModel.analytics2.track(
                    Category.WORKFLOW_RUN_FAILED,
                    AnalyticsBuckets.forWorkflow(workflow) + mapOf(
                        AnalyticsKey.ERROR_CATEGORY.pair("worker_version_load"),
                        AnalyticsKey.ERROR_MESSAGE_SANITIZED.pair(saveError),
                        AnalyticsKey.FAILED_STAGE.pair("load_workers"),
                    ),
                )
                return
            }
            // Reads the tab fresh after saving; if the tab is gone, the run is dropped without any
            // message.
            val currentTabState = viewModel.coreState.value.workflowTabs[tabId] ?: return
            // Verification uses the tab's current workflow and pinned artifacts rather than the
            // workflow parameter. An edit, worker version, input or pin change made since
            // preparation therefore makes the hashes differ.
            val verification = viewModel.workflowUpdater.verifyPreparedRun(
                expectedRunSpecHash = expectedRunSpecHash,
                workflow = currentTabState.workflow,
                projectRoot = projectRoot,
                pinnedArtifacts = currentTabState.pinnedArtifacts,
            )
            if (!verification.matches) {
                // The stale case only reports the problem and clears pendingItemRetry; nothing is
                // started.
                viewModel.withSelectedWorkflow(tabId) {
                    it.copy(
                        workflowError = "The prepared run became stale because the workflow, worker version, input, or pin changed. Review a freshly prepared run.",
                        statusMessage = "Prepared run is stale",
                        pendingItemRetry = null,
                    )
                }
                return
            }

            // Create worker states from workflow instances
            val workerStates = workflow.workers.associate {
                // Every worker starts IDLE with a placeholder log line, keyed by worker id. This
                // replaces any worker states left from an earlier run.
                it.id to EditorState(it.id, WorkerStatus.IDLE, listOf("Waiting to start..."), viewModel.resolveInstanceId(it, workflow))
            }

            // Update tab state
            viewModel.runOnState {
                // Resets the tab for a new run: previous run selections, historical logs and
                // pending preparation are cleared. This coroutine's Job is saved as executionJob.
                it.copy(
                    workerStates = workerStates,
                    isRunning = true,
                    executionState = WorkflowExecutionState.NotStarted,
                    workflowError = null,
                    statusMessage = "Starting workflow execution...",
                    selectedCanvasRunId = null,
                    selectedLogRunId = null,
                    historicalRunLogs = emptyList(),
                    pendingRunPreparation = emptySet(),
                    executionJob = scope.coroutineContext[Job],
                )
            }

            viewModel.selectNode(tabId)

            viewModel.logger.info { "Starting workflow execution: ${workflow.name}" }

            // Passed to the execution use case, so each execution state change it reports is
            // applied to this tab.
            val updateState: (WorkflowExecutionState) -> Unit = { newState ->
                viewModel.updateExecutionState(tabId, newState)
            }

            // Create contextual logger for UI logs
            val contextualLogger = UiLoggerContext.create(
                tabId = tabId,
                workflowName = workflow.name,
                eventLogger = viewModel.eventLogger,
                projectId = project.id,
            )

            // Start the workflow run
            val runRequest = com.quameren.desktop.domain.usecases.builder.RunRequest(
                projectId = project.id,
                projectRoot = projectRoot,
                workflowId = workflow.id,
                source = source,
                expectedRunSpecHash = expectedRunSpecHash,
                largeFanOutAuthorization = if (pinInputs) {
                    // Pinned inputs authorize a large fan-out only for this exact run spec hash;
                    // unpinned runs send no authorization.
                    LargeFanOutAuthorization.PinnedRunInput(expectedRunSpecHash)
                } else {
                    null
                },
            )
            // The handle's run id is stored at once, so the tab knows which run is active while it
            // is awaited.
            val handle = viewModel.executionUseCase.startRun(runRequest, workflow, contextualLogger, updateState)

            // Store the run id in the tab state
            viewModel.withSelectedWorkflow(tabId) { it.copy(runRequestId = handle.runId) }

            // Suspends until the run ends. A success or failure Result is handled below, while a
            // cancellation or exception thrown here goes to the catch blocks.
            val result = handle.awaitCompletion()
            if (result.isSuccess) {
                viewModel.withSelectedWorkflow(tabId) {
                    // Worker counts come from the tab's current worker states. For example, 2
                    // FAILED and 1 PARTIAL_SUCCESS give "Workflow completed with warnings (2
                    // failed, 1 partial)", and none give "Workflow completed successfully".
                    val failedCount = it.workerStates.values.count { state -> state.status == WorkerStatus.FAILED }
                    val partialCount = it.workerStates.values.count { state -> state.status == WorkerStatus.PARTIAL_SUCCESS }
                    val summary = buildList {
                        if (failedCount > 0) add("$failedCount failed")
                        if (partialCount > 0) add("$partialCount partial")
                    }.joinToString(", ")
                    val status = if (summary.isBlank()) "Workflow completed successfully" else "Workflow completed with warnings ($summary)"
                    it.copy(
                        isRunning = false,
                        executionState = WorkflowExecutionState.Completed("success"),
                        statusMessage = status,
                        runRequestId = null,
                        executionJob = null,
                    )
                }

                // Called only after the tab state is cleared, the same order that every ending
                // uses.
                viewModel.setRunning(tabId)
                viewModel.sourceResolver.release()
                viewModel.logger.info { "Workflow execution completed successfully" }
            }

            result.onFailure { e ->
                viewModel.withSelectedWorkflow(tabId) {
                    val failedCount = it.workerStates.values.count { state -> state.status == WorkerStatus.FAILED }
                    // When any worker failed, the failure is shown through the status line and
                    // logs instead of workflowError. For example, 1 gives "1 worker failed" and 3
                    // give "3 workers failed".
                    if (failedCount > 0) {
                        it.copy(
                            isRunning = false,
                            executionState = WorkflowExecutionState.Failed(e.message ?: "Unknown error"),
                            workflowError = null,
                            statusMessage = "Finished — $failedCount worker${if (failedCount == 1) "" else "s"} failed (see logs)",
                            runRequestId = null,
                            executionJob = null,
                        )
                    } else {
                        it.copy(
                            isRunning = false,
                            executionState = WorkflowExecutionState.Failed(e.message ?: "Unknown error"),
                            workflowError = e.message,
                            statusMessage = "Workflow execution failed",
                            runRequestId = null,
                            executionJob = null,
                        )
                    }
                }

                viewModel.setRunning(tabId)
                viewModel.sourceResolver.release()
                val properties =
                    AnalyticsBuckets.forWorkflow(workflow) + mapOf(
                        AnalyticsKey.SCREEN.pair("workflow_manager"),
                        AnalyticsKey.ERROR_CATEGORY.pair("workflow_run"),
                        AnalyticsKey.ERROR_TYPE.pair(e::class.simpleName),
                        AnalyticsKey.ERROR_MESSAGE_SANITIZED.pair(e.message),
                    )
                // The same properties go to both a plain error event and trackError with the
                // exception itself.
                viewModel.analytics2.track(Category.ERROR_REPORTED, properties)
                viewModel.analytics2.trackError(e, properties, Category.ERROR_REPORTED)
                viewModel.logger.error(e) { "Workflow execution failed" }
            }
        } catch (e: CancellationException) {
            // This branch sits before the Throwable catch, so a user stop returns the tab to
            // NotStarted rather than Failed and sends no error analytics.
            viewModel.withSelectedWorkflow(tabId) {
                it.copy(
                    isRunning = false,
                    executionState = WorkflowExecutionState.NotStarted,
                    statusMessage = "Workflow stopped by user",
                    runRequestId = null,
                    executionJob = null,
                )
            }

            viewModel.setRunning(tabId)
            viewModel.sourceResolver.release()
            viewModel.logger.info { "Workflow execution cancelled by user" }
        } catch (e: Throwable) {
            // For example, an IllegalStateException with no message becomes
            // "IllegalStateException: Unknown error". This one text is used for the execution
            // state, the visible error and analytics.
            val errorMsg = "${e::class.simpleName}: ${e.message ?: "Unknown error"}"
            viewModel.withSelectedWorkflow(tabId) {
                it.copy(
                    isRunning = false,
                    executionState = WorkflowExecutionState.Failed(errorMsg),
                    workflowError = errorMsg,
                    statusMessage = "Error during execution",
                    runRequestId = null,
                    executionJob = null,
                )
            }

            viewModel.setRunning(tabId)
            viewModel.sourceResolver.release()
            val properties =
                AnalyticsBuckets.forWorkflow(workflow) + mapOf(
                    AnalyticsKey.SCREEN.pair("workflow_manager"),
                    AnalyticsKey.ERROR_CATEGORY.pair("workflow_run"),
                    AnalyticsKey.ERROR_TYPE.pair(e::class.simpleName),
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED.pair(errorMsg),
                )
            viewModel.analytics2.track(Category.ERROR_REPORTED, properties)
            viewModel.analytics2.trackError(e, properties, Category.ERROR_REPORTED)
            viewModel.logger.error(e) { "Error during workflow execution: $errorMsg" }
        }
    }
}
