package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionService
import com.quameren.desktop.domain.usecases.builder.AutomaticRunGuard
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner,
    private val analytics: AnalyticsTracker,
    private val addFileUseCase: WorkflowRunStore,
    private val builderUseCases: ArtifactPromotionService,
    private val artifactStore: ProjectDbPanel?,
    private val canvasState: LogRepository,
) : ViewModel() {

    private val uiState = MutableStateFlow(CoreState())

    private fun startRun(triggerSource: RunSource) {
        // Missing selection, tab or project ends the call silently.
        val wfId = uiState.value.selectedWorkflowId ?: return
        val handle = uiState.value.workflowTabs[wfId] ?: return
        val project = uiState.value.project ?: return

        // A run needs at least one worker or one Route control; anything else is rejected before
        // any async work starts.
        if (handle.workflow.workers.isEmpty() && handle.workflow.controls.none { it is WorkflowControl.Route }) {
            loadWorkflowPath("Workflow has no workers or Routes to execute. Add a Worker or Flow control from the canvas.")
            return
        }

        viewModelScope.launch {
            val validationIssue = predictRunSummary(handle.workflow)
            if (validationIssue != null) {
                loadWorkflowPath(validationIssue)
                return@launch
            }

            // Re-read the tab after the suspending validation so preparation uses the workflow as
            // it is now, not the snapshot captured before launch.
            val currentHandle = uiState.value.workflowTabs[wfId] ?: return@launch
            val validated = builderUseCases.prepare(
                currentHandle.workflow,
                File(project.folderPath),
                currentHandle.runRequestId
            )

            // Only automatic trigger sources get the replay check; a non-null notice is shown and
            // the run is not prepared.
            if (triggerSource in AutomaticRunGuard.automaticRunSources()) {
                AutomaticRunGuard.buildReplayNotice(
                    currentHandle.workflow,
                    validated.inspection.run,
                    triggerSource,
                )?.let { schedulerMessage ->
                    loadWorkflowPath(schedulerMessage)
                    return@launch
                }
            }

            if (!validated.inspection.stability.isStable) {
                // An unstable result with no listed issues falls back to the generic failure
                // message.
                val firstIssue = validated.inspection.stability.issues().firstOrNull()
                val stabilityMessage = firstIssue?.message ?: "Workflow validation failed."
                loadWorkflowPath(stabilityMessage)
                return@launch
            }

            // Maps worker ids to display names; an executable id with no matching worker is shown
            // as the raw id.
            val instanceMap = currentHandle.workflow.workers.associate { it.id to it.effectiveDisplayName }
            val folder = File(project.folderPath)

            // A failed prediction does not block the run; it only adds a warning.
            val predictionResult = withContext(Dispatchers.IO) {
                predictItemCounts(currentHandle, folder)
            }
            // A failed prediction yields an empty prediction list plus one warning; it never
            // aborts preparation.
            val predictions = predictionResult.getOrDefault(emptyList())
            val predictionWarning = predictionResult.exceptionOrNull()?.let { error ->
                val reason = error.message ?: error::class.simpleName
                "Could not predict per-item counts for this run ($reason). Its per-item workers will still be bounded by their own \"Max items\" limits."
            }

            // This only stores a pending preparation for review; nothing runs until the user
            // confirms through resumeItemizedRun.
            updateEntry(wfId) { tab ->
                tab.copy(
                    errorMessage = null,
                    statusMessage = "Run prepared \u2014 review before starting",
                    pendingRunPreparation = PendingRunPreparation(
                        workflowId = wfId,
                        workflowName = currentHandle.workflow.name,
                        workflowRevision = validated.runSpec.workflowRevision,
                        runSpecHash = validated.runSpec.runSpecHash,
                        executableWorkerNames = validated.runSpec.executableWorkerIds.map { instanceMap[it] ?: it },
                        warnings = validated.inspection.stability.warnings.map { it.message } +
                            listOfNotNull(predictionWarning),
                        runOrigin = triggerSource,
                        hasRoutes = currentHandle.workflow.controls.any { it is WorkflowControl.Route },
                        itemPredictions = predictions,
                    ),
                )
            }
        }
    }

    fun clearPendingRun() {
        val wfId = uiState.value.selectedWorkflowId ?: return
        updateEntry(wfId) { clearJob(it) }
    }

    fun setAutoSave(enabled: Boolean) {
        val wfId = uiState.value.selectedWorkflowId ?: return
        updateEntry(wfId) { setFollowLogs(enabled, it) }
    }

    fun resumeItemizedRun() {
        val wfId = uiState.value.selectedWorkflowId ?: return
        val handle = uiState.value.workflowTabs[wfId] ?: return
        val preparation = handle.pendingRunPreparation ?: return
        if (!preparation.isRetryable()) return
        updateEntry(wfId) { withExecutionState(it) }
        // Limits may be overridden only when no predicted item count exceeds its limit, or the
        // user explicitly allowed exceeding them.
        launchRun(
            workflowId = preparation.workflowId,
            overwriteChoice = preparation.itemPredictions.none { it.exceedsLimit } || preparation.allowExceedingLimits,
            requestSource = preparation.runOrigin,
        )
    }

    fun addWorkerToWorkflow(workerId: String, file: String) {
        val wfId = uiState.value.selectedWorkflowId ?: return
        val handle = uiState.value.workflowTabs[wfId] ?: return
        val project = uiState.value.project ?: return

        // Item retries are refused while a run is active on this tab.
        if (handle.isRunning) {
            loadWorkflowPath("Wait for the current run to finish before retrying items.")
            return
        }

        // An unknown worker id is ignored without a message.
        val instance = handle.workflow.workers.firstOrNull { it.id == workerId } ?: return

        viewModelScope.launch {
            runWorkerOperation(file, wfId, handle, project, workerId, instance)
        }
    }

    fun pauseRun() {
        val wfId = uiState.value.selectedWorkflowId ?: return
        updateEntry(wfId) { withPauseRequested(it) }
    }

    fun runItemization() {
        val wfId = uiState.value.selectedWorkflowId ?: return
        val handle = uiState.value.workflowTabs[wfId] ?: return
        val request = handle.pendingItemRetry ?: return
        val item = request.retry
        // A pending retry request without an item does nothing and keeps the request in place.
        if (item == null) {
            return
        }
        val project = uiState.value.project ?: return

        val folder = File(project.folderPath)

        updateEntry(wfId) { clearLoading(it) }

        viewModelScope.launch {
            runItemRetry(handle, wfId, item, project, folder, request)
        }
    }

    private fun launchRun(
        workflowId: String,
        overwriteChoice: Boolean,
        requestSource: RunSource,
    ) {
        val wfId = uiState.value.selectedWorkflowId ?: return
        val handle = uiState.value.workflowTabs[wfId] ?: return
        val wf = handle.workflow
        val project = uiState.value.project ?: return

        if (wf.workers.isEmpty() && wf.controls.none { it is WorkflowControl.Route }) {
            loadWorkflowPath("Workflow has no workers or Routes to execute. Add a Worker or Flow control from the canvas.")
            analytics.track(
                AnalyticsEvent.ERROR_SHOWN,
                AnalyticsBuckets.of(wf) + mapOf(
                    AnalyticsKey.SCREEN.withValue("workflow_manager"),
                    AnalyticsKey.ERROR_CATEGORY.withValue("validation"),
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED.withValue("Workflow has no workers or Routes to execute"),
                ),
            )
            return
        }

        val project2 = File(project.folderPath)

        analytics.track(
            AnalyticsEvent.WORKFLOW_RUN_CLICKED,
            AnalyticsBuckets.of(wf) + mapOf(
                AnalyticsKey.SOURCE.withValue(if (requestSource == RunSource.AUTOMATION_RUN_NOW) "automation_run_now" else "run_button"),
            ),
        )
        val runJob = viewModelScope.launch {
            runWorkflow(wf, wfId, workflowId, project2, project, requestSource, overwriteChoice)
        }
        // The job is attached to the tab after launch so the tab tracks the active run.
        updateEntry(wfId) { withJob(runJob, it) }
    }

    private suspend fun predictRunSummary(workflow: Workflow): String? {
        // Returns only the first validation issue, or null when the workflow has none.
        return loadWorkflowPlugins(listOf(workflow)).firstOrNull()
    }
}
