/*
 * Runs as a suspend lambda that applies an item retry the user already previewed. It saves the
 * workflow, replans the retry against the freshly saved tab, and starts the re-drive only when the
 * new plan's rerun and reused counts equal the previewed ones. While the run is active, the
 * selected workflow tab state carries the running flag, the coroutine Job and the run id.
 * Completion, failure and cancellation each clear these fields. Launch-time exceptions are caught
 * and written to the tab instead of propagating.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.usecases.builder.RunRequest
import com.quameren.desktop.domain.usecases.builder.itemization.FailureDetail
import com.quameren.desktop.domain.usecases.builder.itemization.FailureReason
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan.ItemRetryRequest
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan.RetryFailure
import com.quameren.desktop.ui.screens.builder.components.EditorState
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Saves the workflow, re-checks the item retry the user reviewed and re-drives the unfinished
 * items, reporting progress and failures on the workflow tab.
 */
internal class RetryItemsLambda(
    private val viewModel: WorkflowManagerViewModel,
    private val tab: WorkflowTabState,
    private val workflowId: String,
    private val retryRequest: ItemRetryRequest,
    private val capturedProject: Project,
    private val projectRoot: File,
    private val pendingRetry: PendingItemRetry,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The order of steps matters. Saving must come before replanning, because the replan reads the
     * tab from core state after the save.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // A non-null result from saveWorkflow is a save error. The tab is refreshed with it,
            // and nothing is replanned or run.
            viewModel.saveWorkflow(tab.workflow)?.let { saveError ->
                viewModel.refreshWorkflow(saveError)
                return
            }

            // Reads the tab again from core state instead of using the captured tab. If the
            // workflow tab is gone, the lambda returns without touching any state.
            val freshTab = viewModel.coreState.value.workflowTabs[workflowId] ?: return

            // Replan at apply-time. Only proceed if the item counts still match what the dialog
            // previewed; otherwise abandon and tell the user to reopen the preview.
            val replanned = withContext(Dispatchers.IO) { viewModel.runItemRetry(freshTab, projectRoot, pendingRetry) }
            // An exception from the replan becomes a RetryFailure with ITEM_SET_CHANGED, so it
            // goes down the same mismatch path. For example, an error message "locked" yields
            // "Could not re-check <workflowId> (locked)."
            val plan = replanned.getOrElse {
                // Data drift fallback: treat as a preview mismatch rather than crashing.
                RetryFailure(pendingRetry.workflowId, pendingRetry.workerId, listOf(
                    FailureDetail(
                        FailureReason.ITEM_SET_CHANGED,
                        "Could not re-check ${pendingRetry.workflowId} (${it.message ?: "unknown error"}).",
                    ),
                ))
            }
            val previewMatches = plan as? ItemRetryRequest
            // For example, say the preview showed 3 to rerun and 5 reused and the replan gives 4
            // and 4. The counts differ, so the retry is abandoned. A plan that is not an
            // ItemRetryRequest also counts as a mismatch.
            val mismatch =
                previewMatches == null ||
                        previewMatches.itemsToRerun != retryRequest.itemsToRerun ||
                        previewMatches.itemsReused != retryRequest.itemsReused
            if (mismatch) {
                // A RetryFailure's messages are joined with spaces. An ItemRetryRequest with
                // different counts has no failures, so the generic reopen text is used.
                val replanMessage = (plan as? RetryFailure)?.failures?.joinToString(" ") { it.message }
                    ?: "The items changed since you reviewed the retry. Open it again to see the new plan."
                viewModel.withSelectedWorkflow(workflowId) { state ->
                    state.copy(workflowError = replanMessage, statusMessage = "Retry not started")
                }
                return
            }
            // Reaching this point means mismatch was false, so previewMatches is a non-null
            // ItemRetryRequest.
            val request = previewMatches

            // Every worker in the workflow starts IDLE. Only the worker named in the pending retry
            // gets the retrying log line, and all others are marked as not part of the retry.
            val startingStates = freshTab.workflow.workers.associate { worker ->
                worker.id to EditorState(
                    uiId = worker.id,
                    status = WorkerStatus.IDLE,
                    logs = if (worker.id == pendingRetry.workerId) {
                        listOf("Retrying ${request.itemsToRerun} unfinished item(s)...")
                    } else {
                        listOf("Not part of this item retry.")
                    },
                    instanceId = viewModel.resolveInstanceId(worker, freshTab.workflow),
                )
            }

            // Stores the Job of the coroutine running this lambda as executionJob and clears any
            // historical run view and its filters before the run starts.
            viewModel.withSelectedWorkflow(workflowId) { state ->
                state.copy(
                    workerStates = startingStates,
                    isRunning = true,
                    executionState = WorkflowExecutionState.NotStarted,
                    workflowError = null,
                    statusMessage = "Retrying ${request.itemsToRerun} item(s) of ${pendingRetry.workflowName}...",
                    selectedHistoricalRunId = null,
                    historicalRunLogs = null,
                    runStorageInfos = emptyList(),
                    historicalLogTagFilters = emptySet(),
                    executionJob = scope.coroutineContext[Job],
                )
            }
            viewModel.selectNode(workflowId)

            // Builds a run-scoped logger tagged with this workflow and the captured project id,
            // and passes it to the execution use case.
            val runLogger = UiLoggerContext.create(
                workflowId = workflowId,
                workflowName = freshTab.workflow.name,
                eventLogger = viewModel.eventLogger,
                projectId = capturedProject.id,
            )

            // If no project is open, error throws IllegalStateException. The catch-all below shows
            // it on the tab as "IllegalStateException: Open the project before retrying items."
            val project = viewModel.coreState.value.project
                ?: error("Open the project before retrying items.")
            val runRequest = RunRequest(
                projectId = capturedProject.id,
                projectRoot = projectRoot,
                workflowId = freshTab.workflow.id,
                source = RunSource.ITEM_REDRIVE,
            )
            // Uses RunSource.ITEM_REDRIVE. Each execution state reported during the run is
            // forwarded to the tab through applyExecutionState.
            val runHandle = viewModel.executionUseCase.retryItems(
                runRequest,
                freshTab.workflow,
                request,
                runLogger,
                onState = { state -> viewModel.applyExecutionState(workflowId, state) },
            )

            // The run id is kept on the tab only while the run is active. Every exit path below
            // resets it to null.
            viewModel.withSelectedWorkflow(workflowId) { state ->
                state.copy(runRequestId = runHandle.runId)
            }

            // awaitCompletion yields a Result. Both outcomes clear isRunning, runRequestId and
            // executionJob, then call setRetrying and flush the source resolver.
            runHandle.awaitCompletion().onSuccess {
                viewModel.withSelectedWorkflow(workflowId) { state ->
                    state.copy(
                        isRunning = false,
                        executionState = WorkflowExecutionState.Completed(runRequestId = "items"),
                        statusMessage = "Retry finished — reused ${request.itemsReused}, re-ran ${request.itemsToRerun}",
                        runRequestId = null,
                        executionJob = null,
                    )
                }
                viewModel.setRetrying(workflowId)
                viewModel.sourceResolver.flush()
            }.onFailure { throwable ->
                viewModel.withSelectedWorkflow(workflowId) { state ->
                    state.copy(
                        isRunning = false,
                        executionState = WorkflowExecutionState.Failed(throwable.message ?: "Retry failed"),
                        statusMessage = "Retry failed",
                        runRequestId = null,
                        executionJob = null,
                    )
                }
                viewModel.setRetrying(workflowId)
                viewModel.sourceResolver.flush()
                // Only the failure path logs the throwable. The success path reports the reused
                // and re-ran counts in the status message instead.
                viewModel.logger.error(throwable) { "Item retry failed" }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation resets the execution state to NotStarted with a stop message and sets
            // no workflowError, so a user stop is not shown as an error.
            viewModel.withSelectedWorkflow(workflowId) { state ->
                state.copy(
                    isRunning = false,
                    executionState = WorkflowExecutionState.NotStarted,
                    statusMessage = "Retry stopped by user",
                    runRequestId = null,
                    executionJob = null,
                )
            }
            viewModel.setRetrying(workflowId)
            viewModel.sourceResolver.flush()
        } catch (throwable: Throwable) {
            // Launch-time failures are shown on the workflow tab instead of propagating.
            val message = "${throwable::class.simpleName}: ${throwable.message ?: "Unknown error"}"
            // Catches anything thrown outside the awaited run result, such as the missing-project
            // error or a failure while starting the run. The error shows as "<ExceptionClass>:
            // <message>" in both workflowError and the Failed state.
            viewModel.withSelectedWorkflow(workflowId) { state ->
                state.copy(
                    isRunning = false,
                    executionState = WorkflowExecutionState.Failed(message),
                    workflowError = message,
                    statusMessage = "Retry failed",
                    runRequestId = null,
                    executionJob = null,
                )
            }
        }
    }
}
