package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.data.marketplace.MarketplaceClient
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.catalog.ImportOutcome
import com.quameren.desktop.domain.catalog.ImportUseCase
import com.quameren.desktop.domain.catalog.WorkflowDependencyInstaller
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunSnapshot
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class WorkflowManagerViewModel constructor(
    private val appSettings: ProjectDbStore?,
    private val addFileUseCase: WorkflowRunStore,
    private val workflowUseCase: WorkflowRunner,
    private val workflowRunCoordinator: WorkflowRunCoordinator,
    private val analytics: AnalyticsTracker,
    private val dispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val uiState: MutableStateFlow<ScreenState> = MutableStateFlow(ScreenState())
    private var workflowStore: WorkflowRepository? = null
    private var workerTemplateRepository: WorkerTemplateRepository? = null
    private var workflowTemplateRepository: WorkflowTemplateRepository? = null

    private var addControlJob: Job? = null

    /**
     * Canvas positions keyed by workflow id, kept in memory only.
     */
    private val hasEntryPlacement = ConcurrentHashMap<String, CanvasPosition>()

    /**
     * Failure text falls back from message to reasonCode to the status name, so a failed state
     * always carries some text. Statuses not listed here count as started only when a runId
     * exists, and a missing runPath becomes an empty string.
     */
    private fun toExecutionState(snapshot: CoordinatedRunSnapshot): WorkflowExecutionState {
        return when (snapshot.status) {
            CoordinatedRunStatus.SUCCEEDED -> WorkflowExecutionState.Completed("success")
            CoordinatedRunStatus.FAILED,
            CoordinatedRunStatus.BLOCKED,
            CoordinatedRunStatus.TIMED_OUT,
            CoordinatedRunStatus.HUNG,
            -> WorkflowExecutionState.Failed(snapshot.message ?: snapshot.reasonCode ?: snapshot.status.name)

            // Cancellation returns the tab to NotStarted instead of Failed, so a cancelled run
            // shows no error.
            CoordinatedRunStatus.CANCELLED -> WorkflowExecutionState.NotStarted
            else -> snapshot.runId?.let { runId ->
                WorkflowExecutionState.RunStarted(runId, snapshot.runPath.orEmpty())
            } ?: WorkflowExecutionState.NotStarted
        }
    }

    /**
     * IPEK_AI and EXTERNAL_MCP share one label, and OTHER reuses the manual-run label.
     */
    private fun runSourceLabel(source: RunSource): String = when (source) {
        RunSource.MANUAL_UI -> "Workflow run"
        RunSource.DASHBOARD -> "Dashboard run"
        RunSource.ITEM_REDRIVE -> "Item retry"
        RunSource.WORKER_TEST -> "Worker test"
        RunSource.AUTOMATION_RUN_NOW -> "Automation run now"
        RunSource.SCHEDULE -> "Automation"
        RunSource.IPEK_AI,
        RunSource.EXTERNAL_MCP,
        -> "Agent run"
        RunSource.OTHER -> "Workflow run"
    }
    /**
     * Exact, case-sensitive match. CANCELLING still counts as active, so a run that is stopping is
     * treated like a live one.
     */
    private fun hasWorkflow(status: String): Boolean = status in setOf("STARTING", "RUNNING", "CANCELLING")

    /**
     * No coroutine is launched until workerTemplateRepository has been set.
     */
    fun startWorkerRun(instance: WorkerInstance, workerId: String) {
        val utils = workerTemplateRepository ?: return

        viewModelScope.launch { startWorkerRunJob(this, workerId, instance, utils) }
    }
    fun runWorkerTemplate(template: WorkerTemplate) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.tabs[workflowId] ?: return
        tab.workflow
        val store = workflowStore ?: return

        // A second run is refused while the selected tab is running; the user gets a warning
        // instead.
        if (tab.isRunning) {
            warnWorkflowRunning()
            return
        }

        viewModelScope.launch { runWorkerTemplateJob(this, workflowId, template, store) }
    }
    fun removeWorkflow2(workflowId: String) {
        val utils = workerTemplateRepository ?: return
        viewModelScope.launch { removeWorkflowJob(this, workflowId, utils) }
    }

    /**
     * Works on the selected tab (controlId), which may differ from workflowId. Returns silently
     * when nothing is selected, the tab is gone, or the template repository is unset. folder is
     * null when no project is open.
     */
    fun startWorkflowRun(
        workflowId: String,
        source: String,
        timeOut: Boolean,
        reason: String?,
    ) {
        val controlId = uiState.value.selectedWorkflowId ?: return
        val mode = uiState.value.tabs[controlId] ?: return
        val utils = workflowTemplateRepository ?: return
        val folder = uiState.value.project?.folderPath?.let(::File)
        viewModelScope.launch { startWorkflowRunJob(this, mode, folder, timeOut, reason, workflowId, source, utils, controlId) }
    }

    fun applyWorkflowTemplate(template: WorkflowTemplate) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.tabs[workflowId] ?: return
        val store = workflowStore ?: return

        if (tab.isRunning) {
            warnWorkflowRunning()
            return
        }

        val folder = uiState.value.project?.folderPath?.let(::File)
        viewModelScope.launch { applyWorkflowTemplateJob(this, store, workflowId, template, folder) }
    }

    fun cancelWorkflow(workflowId: String) {
        val type = workflowTemplateRepository ?: return

        viewModelScope.launch { cancelWorkflowJob(this, workflowId, type) }
    }

    /**
     * Problems are returned as ImportFailure rather than thrown. Checks run in order (selection,
     * store, project folder, running tab), and the first one that fails decides the message.
     */
    suspend fun addWorkflowPackage(
        entry: CatalogWorkflowEntry,
        client: MarketplaceClient,
        installer: WorkflowDependencyInstaller,
    ): ImportOutcome {
        val id = uiState.value.selectedWorkflowId
            ?: return ImportOutcome.ImportFailure("Open a workflow to add this workflow package.", "no_workflow")
        val utils = workflowStore
            ?: return ImportOutcome.ImportFailure("Open a project first.", "no_workflow")
        val folder = uiState.value.project?.folderPath?.let(::File)
            ?: return ImportOutcome.ImportFailure("Open a project first.", "no_workflow")
        if (uiState.value.tabs[id]?.isRunning == true) {
            return ImportOutcome.ImportFailure(
                "The workflow is running — stop it before adding.", "no_workflow",
            )
        }
        // A fresh use case is built per call so it is bound to the current store and folder.
        val case = ImportUseCase(
            client = client,
            installer = installer,
            store = utils,
            // Loads each distinct plugin version once and collects the load errors.
            packageLoader = { deps ->
                deps.distinctBy { it.pluginId to it.version }.mapNotNull { dependency ->
                    when (val result = workerPluginManager.loadPackageVersion(dependency.pluginId, dependency.version)) {
                        is WorkerPluginLoadResult.Success,
                        is WorkerPluginLoadResult.AlreadyLoaded,
                        -> null
                        is WorkerPluginLoadResult.Failure ->
                            "Failed to load " + dependency.pluginId + " v" + dependency.version + ": " + result.message
                        is WorkerPluginLoadResult.IncompatibleSdk ->
                            "Cannot load " + dependency.pluginId + " v" + dependency.version +
                                ": requires SDK " + result.requiredSdk + ", app has " + result.currentSdk
                    }
                }
            },
            schemaSource = { workflow, file -> listRunArtifacts(this, workflow, file) },
        )
        // This is null when no position was recorded for this workflow, and is passed on
        // unchanged.
        val currentPosition = hasEntryPlacement.get(id)
        val outcome = case.execute(entry, id, folder, currentPosition)
        // Only CatalogSelected changes the tab. Every other outcome is returned without touching
        // the canvas.
        if (outcome is ImportOutcome.CatalogSelected) {
            updateEntry(id) { tab -> addCatalogEntryToCanvas(outcome, entry, tab) }
        }
        return outcome
    }

    /**
     * Ids without an open tab are ignored: no event is tracked and the selection stays as it was.
     * The event merges the tab's workflow bucket fields when a workflow is loaded.
     */
    fun removeControl(workflowId: String) {
        if (uiState.value.tabs.containsKey(workflowId)) {
            analytics.track(AnalyticsEvent.WORKFLOW_OPENED, mapOf(AnalyticsKey.WORKFLOW_ID.to(workflowId), AnalyticsKey.SOURCE.to("tab_select")) + (uiState.value.tabs[workflowId]?.workflow?.let(AnalyticsBuckets::describe) ?: emptyMap()))
            uiState.update { state -> state.copy(selectedWorkflowId = workflowId) }
        }
    }

    /**
     * Selection happens first. markWorkflowStatus still runs when no tab exists for the id,
     * because removeControl returns silently in that case.
     */
    fun openWorkflow(workflowId: String, entry: String) {
        removeControl(workflowId)
        markWorkflowStatus(workflowId, entry)
    }

}
