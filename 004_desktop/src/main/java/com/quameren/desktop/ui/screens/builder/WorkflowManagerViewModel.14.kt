package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowUseCase
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import kotlinx.coroutines.launch

class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner,
    private val fileRepository: WorkerTypeRegistry,
    private val pluginManager: WorkerPluginManager,
    private val preferencesStore: RepositoryRegistry,
    private val appSettings: ProjectDbStore? = null,
    private val workflowStore2: WorkflowRunCoordinator,
    private val automation: AutomationScheduler? = null,
    private val addFileUseCase: WorkflowRunStore,
    private val controlFlowUseCase: ControlFlowUseCase,
) : ViewModel() {
    private val _uiState = kotlinx.coroutines.flow.MutableStateFlow(ScreenState())
    private var workflowStore: WorkflowRepository? = null
    fun pinOutputArtifacts(
        runId: String,
        workerId: String,
        outputPortId: String,
    ) {
        // Any missing selection, tab, store, run, worker manifest or port ends the call silently,
        // with no status message.
        val workflowId = _uiState.value.selectedWorkflowId ?: return
        val tab = _uiState.value.workflowTabs[workflowId] ?: return
        val store = workflowStore ?: return
        val run = tab.runManifests.firstOrNull { manifest -> manifest.runId == runId } ?: return
        val workerManifest = run.outputManifests
            .firstOrNull { manifest -> manifest.workerId == workerId }
            ?: return
        val outputPort = workerManifest.outputsByPort?.get(outputPortId) ?: return
        // An empty port is reported as a message and returns before any coroutine is launched.
        if (outputPort.artifacts.isEmpty()) {
            loadWorkflowPath("No artifacts available to pin for ${run.runId}/$workerId.$outputPortId")
            return
        }
        viewModelScope.launch {
            // Duplicates are matched by toRef(), not by object equality, so pinning the same run
            // output again persists nothing and leaves pinnedCount at 0.
            val existingRefs = getPinnedArtifactsFor(tab.workflow.id)
                .map { artifact -> artifact.toRef() }
                .toSet()
            // Falls back to the raw workerId when the worker is absent from the run's snapshot.
            val workerName = run.workflowSnapshot.workers.firstOrNull { worker -> worker.id == workerId }?.effectiveDisplayName ?: workerId
            val candidates = buildPinnedArtifacts(
                artifacts = outputPort.artifacts,
                workflowId = tab.workflow.id,
                run = run,
                workerId = workerId,
                outputPortId = outputPortId,
                outputPortLabel = outputPort.outputPortLabel,
                workerName = workerName,
            )
            var pinnedCount = 0
            val pinnedArtifactsPersisted = mutableListOf<PinnedArtifact>()
            candidates.forEach { artifact ->
                if (artifact.toRef() !in existingRefs) {
                    store.pinArtifact(artifact)
                    pinnedCount += 1
                    pinnedArtifactsPersisted.add(artifact)
                }
            }
            // The workflow is rewritten only when at least one new artifact was stored, so a
            // repeat pin does not touch the canvas.
            if (pinnedArtifactsPersisted.isNotEmpty()) {
                var pinnedArtifactsAdded = false
                val updatedWorkflow = store.updateWorkflow(workflowId) { workflow ->
                    var currentWorkflow = workflow
                    pinnedArtifactsPersisted.forEach { artifact ->
                        currentWorkflow = currentWorkflow.upsertPinnedArtifactCanvasItem(artifact)
                    }
                    // Identity check: the canvas changed only if a new workflow instance was produced
                    pinnedArtifactsAdded = currentWorkflow !== workflow
                    currentWorkflow
                }
                // The tab is replaced only when the canvas really changed and the store returned a
                // workflow. Both workflow and executableWorkflow get the same instance so they
                // stay in step.
                if (pinnedArtifactsAdded && updatedWorkflow != null) {
                    updateWorkflowTab(workflowId) { current ->
                        current.copy(workflow = updatedWorkflow, executableWorkflow = updatedWorkflow)
                    }
                }
            }
            refreshCurrent(showLoading = false)
            analytics.track(
                AnalyticsEvent.ARTIFACT_PINNED,
                getRunInputsFor(workerId) + mapOf(
                    AnalyticsKey.WORKFLOW_RUN_ID to runId,
                    AnalyticsKey.OUTPUT_PORT_ID to outputPortId,
                    AnalyticsKey.ARTIFACT_COUNT_BUCKET to AnalyticsBuckets.of(pinnedCount),
                ),
            )
            // With pinnedCount 0 it reports "already pinned". With 1 it shows "Pinned 1 artifact",
            // and with 3 it shows "Pinned 3 artifacts".
            updateCurrent {
                copy(
                    statusMessage = if (pinnedCount == 0) {
                        "Output artifacts already pinned"
                    } else {
                        "Pinned $pinnedCount artifact${if (pinnedCount == 1) "" else "s"}"
                    },
                )
            }
        }
    }

}
