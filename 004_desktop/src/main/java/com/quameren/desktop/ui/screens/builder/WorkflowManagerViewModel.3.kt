package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionService
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import com.quameren.desktop.domain.usecases.builder.revisionKeyOf
import io.github.oshai.kotlinlogging.KLogger
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner,
    private val repositoryRegistry: RepositoryRegistry,
    private val analytics: AnalyticsTracker,
    private val appSettings: ProjectDbStore?,
    private val log: KLogger,
    private val itemizationUseCase: ItemizedRetryPlanner,
    private val builderUseCases: ArtifactPromotionService,
    private val artifactStore: ProjectDbPanel?,
    private val artifactRemover: ControlEdge,
    private val canvasState: LogRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ScreenState())
    private val builderState: StateFlow<BuilderUiState> = MutableStateFlow(BuilderUiState())
    private var workflowRepository: WorkflowRepository? = null
    private var workerTemplateRepository: WorkerTemplateRepository? = null
    private var workflowTemplateRepository: WorkflowTemplateRepository? = null
    private var openProjectPath: String? = null
    private var projectLease: ProjectDatabaseLease? = null
    private var projectGeneration: Long = 0L
    private var workflowLoadJob: Job? = null
    private var workerTemplatesJob: Job? = null
    private var workflowTemplatesJob: Job? = null
    private var recordJob: Job? = null
    private var artifactJob: Job? = null

    /**
     * At most one refresh job per workflow id; pendingWorkflows holds the merged request it will
     * process.
     */
    private val workerJobs = ConcurrentHashMap<String, Job>()
    private val pendingWorkflows = ConcurrentHashMap<String, NodeSelection>()
    private val refreshWorkerLock = Any()
    private var folderWatchJob: Job? = null

    fun refreshProjectDbPanel(): Unit? = artifactStore?.refresh()

    fun selectProjectDbPanelItem(key: String?): Unit? = artifactStore?.select(key)

    fun projectDbPanelState(): ProjectDbPanelState? = artifactStore?.currentState()

    /**
     * Restarts the folder watcher to match the currently active project folder.
     *
     * No-op if there is no project database store; the previous watcher is stopped even when the
     * project has no folder.
     */
    private fun restartFolderWatch() {
        val store = appSettings ?: return
        folderWatchJob?.cancel()
        val folderPath = _uiState.value.project?.folderPath ?: return
        folderWatchJob = viewModelScope.launch {
            // Every change reported for the folder reloads the workflow list; loadWorkflows
            // replaces the previous collector, so at most one stays active.
            store.watch(folderPath).collect { loadWorkflows() }
        }
    }

    fun closeProject() {
        projectGeneration += 1L
        cancelRefreshJobs()
        folderWatchJob?.cancel()
        // Must run before openProjectPath is cleared; with a null path nothing is released.
        releaseProjectDb(openProjectPath)
        analytics.track(
            AnalyticsEvent.PROJECT_CLOSED,
            mapOf(
                AnalyticsKey.PROJECT_ID.withValue(_uiState.value.project?.id),
                AnalyticsKey.PROJECT_NAME.withValue(_uiState.value.project?.name),
            ),
        )
        openProjectPath = null
        projectLease?.close()
        projectLease = null
        repositoryRegistry.bind(null)
        artifactRemover.clear()
        workflowRepository = null
        workerTemplateRepository = null
        workflowTemplateRepository = null
        workerTemplatesJob?.cancel()
        workflowTemplatesJob?.cancel()
        viewModelScope.launch {
            projectRepository?.close()
        }
        _uiState.update {
            it.copy(
                project = null,
                workflowStates = emptyMap(),
                selectedWorkflowId = null,
                isLoading = false,
                workflows = emptyList(),
                workerTemplates = emptyList(),
                workflowTemplates = emptyList(),
            )
        }
    }

    private fun releaseProjectDb(path: String?) {
        val store = appSettings ?: return
        if (path == null) return
        // The handle is looked up now, while the path still refers to the open project; only the
        // release itself runs later.
        val handle = store.handleFor(File(path)) ?: return
        viewModelScope.launch {
            store.release(handle)
        }
    }

    private fun loadWorkflows() {
        val repository = workflowRepository ?: run {
            log.warn { "Workflow repository is not available" }
            // Clears the loading flag so the screen does not keep showing progress when no project
            // is bound.
            _uiState.update { it.copy(isLoading = false) }
            return
        }
        // Cancels the previous collector so two flows never write the workflow list.
        workflowLoadJob?.cancel()
        workflowLoadJob = viewModelScope.launch {
            repository.observeWorkflows().collect { workflows ->
                _uiState.update { it.copy(workflows = workflows, isLoading = false) }
            }
        }
    }

    /** Puts workflows that have a state entry first, in the entry order, followed by the rest. */
    private fun orderByWorkflowStates(
        workflows: List<Workflow>,
        states: Map<String, WorkflowState>,
    ): List<Workflow> {
        if (states.isEmpty()) return workflows
        val byId = workflows.associateBy { it.id }
        // The keys are copied to a set for the membership test below. State entries with no
        // matching workflow are dropped. With workflows [a, b, c] and state keys [c, a], the
        // result is [c, a, b].
        val ordered = states.keys.toSet()
        return states.keys.mapNotNull { byId[it] } + workflows.filter { it.id !in ordered }
    }

    /**
     * Reconciles a workflow's open node editor with a freshly loaded [workflow]. Returns the selection
     * and the editor state to keep; either may be dropped.
     */
    private fun reconcileEditor(
        state: WorkflowState,
        workflow: Workflow,
    ): Pair<CanvasSelection?, NodeEditorState?> {
        // Without an open editor the selection is kept as it is.
        val editor = state.editor ?: return state.selection to null
        val revisionKey = revisionKeyOf(workflow)
        val targetExists = when (val target = editor.target) {
            is CanvasSelection.Worker -> workflow.workers.any { it.id == target.id }
            is CanvasSelection.Control -> workflow.controls.any { it.id == target.id }
        }
        if (!targetExists) {
            // The edited node is gone; unsaved edits stay visible and are marked as orphaned.
            return if (editor.hasUnsavedChanges) {
                null to editor.copy(staleRevisionKey = revisionKey, targetDeleted = true)
            } else {
                null to null
            }
        }
        // Same revision: nothing changed underneath the editor.
        if (revisionKey == editor.revisionKey) {
            return state.selection to editor
        }
        return if (editor.hasUnsavedChanges) {
            // Unsaved edits keep their base revision; the newer one is only recorded as stale so
            // the edits are not overwritten.
            state.selection to editor.copy(staleRevisionKey = revisionKey)
        } else {
            // With no edits to lose, the editor moves to the new revision. The route is reloaded
            // for a selected route control and is null for any other target; the pending edit is
            // cleared.
            val control = editor.target as? CanvasSelection.Control
            val route = control?.let { selected ->
                workflow.controls.firstOrNull { it.id == selected.id } as? WorkflowControl.Route
            }
            state.selection to editor.copy(
                revisionKey = revisionKey,
                route = route,
                pendingEdit = null,
                staleRevisionKey = null,
            )
        }
    }

    private fun loadWorkerTemplates() {
        val repository = workerTemplateRepository ?: run {
            log.warn { "Worker template repository is not available" }
            return
        }
        workerTemplatesJob?.cancel()
        workerTemplatesJob = viewModelScope.launch {
            repository.observeTemplates().collect { templates ->
                _uiState.update { it.copy(workerTemplates = templates) }
            }
        }
    }

    private fun loadWorkflowTemplates() {
        val repository = workflowTemplateRepository ?: run {
            log.warn { "Workflow template repository is not available" }
            return
        }
        workflowTemplatesJob?.cancel()
        workflowTemplatesJob = viewModelScope.launch {
            repository.observeTemplates().collect { templates ->
                _uiState.update { it.copy(workflowTemplates = templates) }
            }
        }
    }

    private fun pinnedArtifactsFor(workflowId: String): List<PinnedArtifact> =
        workflowRepository?.getPinnedArtifacts(workflowId) ?: emptyList()

    private fun refreshSelectedWorkflow(force: Boolean = false) {
        val workflowId = _uiState.value.selectedWorkflowId ?: return
        refreshWorkflow(workflowId, force)
    }

    /**
     * Queues a refresh of [workflowId]. Requests are merged into the pending entry, so a running
     * refresh job picks them up instead of a second job being started.
     */
    private fun refreshWorkflow(workflowId: String, force: Boolean = false) {
        // No-op when the workflow has no state entry yet, so only workflows already shown can be
        // refreshed.
        val state = _uiState.value.workflowStates[workflowId] ?: return
        synchronized(refreshWorkerLock) {
            val pending = pendingWorkflows[workflowId]
            // Merges with any queued request: the larger limit wins and a forced reload stays
            // forced. With state.limit 50 and a queued limit 100, the queued request keeps 100.
            pendingWorkflows[workflowId] = NodeSelection(
                limit = maxOf(state.limit, pending?.limit ?: 0),
                reload = force || pending?.reload == true,
            )
            // A missing or finished job means no one will read the pending entry, so a new job is
            // started; an active job picks up the merged entry instead.
            if (workerJobs[workflowId]?.isActive != true) {
                // Started lazily so the job is stored in workerJobs and has its completion handler
                // before runRefresh can run.
                val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
                    runRefresh(workflowId)
                }
                workerJobs[workflowId] = job
                // Removes the entry only while it still maps to this job, so a newer job stored
                // under the same id is never dropped.
                job.invokeOnCompletion { workerJobs.remove(workflowId, job) }
                job.start()
            }
        }
        updateWorkflowState(workflowId) { it.copy(isLoading = true) }
    }

    fun loadMoreForSelectedWorkflow() {
        val workflowId = _uiState.value.selectedWorkflowId ?: return
        val state = _uiState.value.workflowStates[workflowId] ?: return
        synchronized(refreshWorkerLock) {
            val pending = pendingWorkflows[workflowId]
            // Asks for 50 more than currently loaded: state.limit 100 becomes 150 unless a queued
            // request already asks for more. A queued reload flag is kept, never set.
            pendingWorkflows[workflowId] = NodeSelection(
                limit = maxOf(state.limit + 50, pending?.limit ?: 0),
                reload = pending?.reload ?: false,
            )
            if (workerJobs[workflowId]?.isActive != true) {
                startRefreshJob(workflowId)
            }
        }
        updateWorkflowState(workflowId) { it.copy(isLoadingMore = true) }
    }

    private fun startRefreshJob(workflowId: String) {
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            runRefresh(workflowId)
        }
        workerJobs[workflowId] = job
        job.invokeOnCompletion { workerJobs.remove(workflowId, job) }
        job.start()
    }

    private fun cancelRefreshJobs() {
        // Done under the same lock as queuing, so no job can be registered between cancelling and
        // clearing. Queued requests are dropped as well, so none carry over to the next project.
        synchronized(refreshWorkerLock) {
            pendingWorkflows.clear()
            workerJobs.values.forEach { it.cancel() }
            workerJobs.clear()
        }
    }
}
