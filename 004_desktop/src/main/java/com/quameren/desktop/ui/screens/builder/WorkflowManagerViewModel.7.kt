package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowRules
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRunPlanner
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import io.github.oshai.kotlinlogging.KLogger
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class WorkflowManagerViewModel
    constructor(
        private val workflowUseCase: WorkflowRunner,
        private val fileRepository: WorkerTypeRegistry,
        private val pluginManager: WorkerPluginManager,
        private val preferencesStore: RepositoryRegistry,
        private val analytics: AnalyticsTracker,
        private val appSettings: ProjectDbStore?,
        private val dispatcher: CoroutineDispatcher,
        private val logger: KLogger,
        private val addFileUseCase: WorkflowRunStore,
        private val controlFlowUseCase: ControlFlowRules,
        private val itemizationEditor: ItemizedRunPlanner,
    ) : ViewModel() {
        private val _uiState = MutableStateFlow(ScreenState())

        private var workflowStore: WorkflowRepository? = null

        private val workflowSessions = ConcurrentHashMap<String, WorkflowSession>()

        fun createWorkflow(name: String = "New Workflow") {
            // Without a repository nothing is created; only a warning is logged.
            val store = workflowStore ?: return logger.warn { workflowRepositoryNotReadyMessage() }
            viewModelScope.launch {
                mutex.withLock {
                    // The name is chosen inside the lock so two quick creates cannot both pick the
                    // same free name.
                    val name = uniqueName(name, _uiState.value.workflows.values.map { it.workflow.name })
                    val w = Workflow(name = name, description = "", nodes = emptyList())
                    store.save(w)
                    analytics.track(AnalyticsEvent.WORKFLOW_CREATED, AnalyticsBuckets.of(w) + mapOf(AnalyticsKey.SOURCE to "builder", AnalyticsKey.TEMPLATE_ID to null))
                    val st = WorkflowTabState(w.id, w, w, saveNote = "Workflow created")
                    _uiState.update { s -> s.copy(workflows = s.workflows + (w.id to st), selectedWorkflowId = w.id, isLoading = false) }
                }
            }
        }

        // Returns the name unchanged when it is free, otherwise the first free "name N" counting
        // from 2. With "New Workflow" and "New Workflow 2" taken, this gives "New Workflow 3".
        private fun uniqueName(
            name: String,
            existing: List<String>,
        ): String {
            if (name !in existing) return name
            var n = 2
            while ("$name $n" in existing) n++
            return "$name $n"
        }

        fun renameWorkflow(
            workflowId: String,
            name: String,
        ) {
            val store = workflowStore ?: return
            val tab = _uiState.value.workflows[workflowId] ?: return
            val original = tab.workflow
            // A workflow cannot be renamed while it is running.
            if (tab.isRunning) return
            val t = name.trim()
            // Blank names and names equal to the current one after trimming are ignored.
            if (t.isNotEmpty() && t != original.name) {
                viewModelScope.launch { renameWorkflowAsync(store, workflowId, t, original) }
            }
        }

        fun deleteWorkflow(workflowId: String) {
            val store = workflowStore ?: return
            val tab = _uiState.value.workflows[workflowId] ?: return
            // This early check only avoids launching; it is repeated under the lock.
            if (tab.isRunning) return
            viewModelScope.launch {
                mutex.withLock {
                    // The tab may have changed before the lock was taken.
                    val pre = _uiState.value.workflows[workflowId] ?: return@launch
                    if (pre.isRunning) return@launch
                    try {
                        // The lease is read once so the null check and the call use the same
                        // value.
                        val lease = databaseLease
                        if (lease != null) {
                            // Automation records are told about the delete before the workflow
                            // itself is removed; if either step throws, the workflow stays listed.
                            automationStore?.onWorkflowDeleted(lease, workflowId, ActorType.USER, "desktop-ui")
                        }
                        store.delete(workflowId)
                    } catch (e: Throwable) {
                        logger.error(e) { "Could not delete workflow $workflowId" }
                        updateWorkflowTab(workflowId) { t ->
                            t.copy(
                                saveError = e.message ?: "Could not delete this workflow.",
                                saveNote = "Workflow was not deleted.",
                            )
                        }
                        // On failure the tab keeps its run state, pin and job, and no analytics
                        // event is sent.
                        return@launch
                    }
                    analytics.track(AnalyticsEvent.BUTTON_CLICKED, AnalyticsBuckets.of(pre.workflow) + mapOf(AnalyticsKey.BUTTON_ID to "delete_workflow", AnalyticsKey.SCREEN to "workflow_manager"))
                    // Per-workflow run state, pin and job are cleared only after the store delete
                    // succeeded.
                    runStates.remove(workflowId)
                    pinned.remove(workflowId)
                    runJobs.remove(workflowId)?.cancel()
                    _uiState.update { s ->
                        val next = s.workflows - workflowId
                        s.copy(
                            workflows = next,
                            selectedWorkflowId =
                                if (s.selectedWorkflowId == workflowId) {
                                    // Selection moves to the first remaining workflow, or to null
                                    // when none remain.
                                    next.keys.firstOrNull()
                                } else {
                                    s.selectedWorkflowId
                                },
                        )
                    }
                }
            }
        }

        fun openFeedback() {
            // The button click is tracked before the dialog-open event, so both appear for one
            // press.
            analytics.track(
                AnalyticsEvent.BUTTON_CLICKED,
                mapOf(AnalyticsKey.BUTTON_ID to "open_feedback", AnalyticsKey.SCREEN to "workflow_manager"),
            )
            analytics.track(
                AnalyticsEvent.DIALOG_OPENED,
                mapOf(AnalyticsKey.DIALOG_ID to "builder_feedback", AnalyticsKey.SCREEN to "workflow_manager", AnalyticsKey.TRIGGER to "feedback_button"),
            )
        }

        fun closeFeedback(reason: String) {
            analytics.track(
                AnalyticsEvent.DIALOG_CLOSED,
                mapOf(AnalyticsKey.DIALOG_ID to "builder_feedback", AnalyticsKey.SCREEN to "workflow_manager", AnalyticsKey.CLOSE_REASON to reason),
            )
        }
    }
