package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionService
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File
import javax.swing.JFileChooser

class WorkflowManagerViewModel(
    workflowStore: WorkflowRepository,
    private val appSettings: ProjectDbStore?,
    private val analytics: AnalyticsTracker,
    private val workflowRunner: WorkflowRunner,
    private val artifactPromotionService: ArtifactPromotionService,
) : ViewModel() {
    private val uiState = MutableStateFlow(ScreenState())
    private val itemizedRetryPlanner = ItemizedRetryPlanner()

    private var workflowStore: WorkflowRepository? = workflowStore
    private var databaseLease: ProjectDatabaseLease? = null

    fun saveRunOutput(
        runId: String,
        workerId: String,
        outputId: String,
    ) {
        // Any missing selection, tab, project, run, worker output or port ends the call with no
        // message.
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        val project = uiState.value.project ?: return
        val manifest = tab.runManifests.firstOrNull { it.runId == runId } ?: return
        val outputManifest = manifest.outputManifests.firstOrNull { it.workerId == workerId } ?: return
        val port = outputManifest.outputsByPort?.get(outputId) ?: return
        val artifactPaths = port.artifacts
        // An output with no artifacts reports a message instead of opening an empty save dialog.
        if (artifactPaths.isEmpty()) {
            loadWorkflowPath("No artifacts are available to save from this output.")
            return
        }

        val projectDirectory = File(project.folderPath)
        // A single artifact keeps its own file name; otherwise the port label is made path-safe by
        // turning every character outside letters, digits, dot, underscore and hyphen into "-", so
        // "Final Report/v2" gives "Final-Report-v2-artifacts".
        val defaultName =
            if (port.artifacts.size == 1) File(port.artifacts.single().path).name
            else "${port.outputPortLabel.replace(Regex("[^a-zA-Z0-9._-]"), "-")}-artifacts"
        val chooser = JFileChooser(projectDirectory).apply {
            dialogTitle = "Save run output to project files"
            selectedFile = File(projectDirectory, defaultName)
            // Files only when there is exactly one artifact and its path is an existing regular
            // file; a directory or missing path lets a folder be picked.
            fileSelectionMode =
                if (artifactPaths.size == 1 && File(artifactPaths.single().path).isFile) JFileChooser.FILES_ONLY
                else JFileChooser.FILES_AND_DIRECTORIES
        }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return
        // Cancelling the dialog or returning no file leaves state untouched.
        val target = chooser.selectedFile ?: return

        viewModelScope.launch {
            runCatching {
                // The export does file I/O, so it runs off the UI thread; any thrown error becomes
                // the failure message below.
                withContext(Dispatchers.IO) {
                    RunManifestExporter(
                        projectRoot = projectDirectory,
                        manifest = manifest,
                        workerId = workerId,
                        outputId = outputId,
                        target = target,
                    ).exportToProjectFolder()
                }
            }.onSuccess { exportedTarget ->
                sourceResolver.refresh()
                runOnState {
                    it.copy(
                        errorMessage = null,
                        statusMessage = "Saved output to ${exportedTarget.savedOutput.destinationRelativePath}",
                    )
                }
            }.onFailure { error ->
                refreshWorkflow(error.message ?: "Could not save the run output to project files.")
            }
        }
    }

    fun bindPinnedArtifact(
        workflowInputId: String,
        worldStateInputId: String,
        artifactId: String,
    ) {
        // Same binding with a one-element list.
        bindPinnedArtifacts(workflowInputId, worldStateInputId, listOf(artifactId))
    }

    fun bindPinnedArtifacts(
        inputId: String,
        portId: String,
        artifactIds: List<String>,
    ) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val currentTab = uiState.value.workflowTabs[workflowId] ?: return
        val pinnedArtifacts = currentTab.pinnedArtifacts
        // Only ids that are pinned on this tab survive, and duplicate ids collapse to one, so
        // unknown ids are dropped without error.
        val selectedArtifacts = pinnedArtifacts.filter { it.id in artifactIds }.distinctBy { it.id }
        // Nothing is tracked or bound when no requested id matched a pinned artifact.
        if (selectedArtifacts.isEmpty()) return
        // The event is sent before the workflow changes, and the count is reported as a bucket
        // rather than the exact number.
        analytics.track(
            AnalyticsEvent.INPUT_BINDING_CHANGED,
            getRunInputsForId(inputId) +
                mapOf(
                    AnalyticsKey.INPUT_PORT_ID.withValue(portId),
                    AnalyticsKey.BINDING_TYPE.withValue("pinned_artifact"),
                    AnalyticsKey.PINNED_ARTIFACT_COUNT_BUCKET.withValue(AnalyticsBuckets.bucketOf(selectedArtifacts.size)),
                ),
        )

        mutateWorkflow(
            notice = true,
            title = if (selectedArtifacts.size == 1) "Pinned artifact bound to input" else "Pinned artifacts bound to input",
            summary = "Bound ${selectedArtifacts.size} pinned artifact source(s) -> $inputId.$portId",
        ) { workflow ->
            workflow.bindPinnedArtifacts(inputId, portId, selectedArtifacts)
        }
    }

    fun unpinArtifact(id: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        val store = workflowStore ?: return
        val artifact = tab.pinnedArtifacts.firstOrNull { it.id == id } ?: return
        // Unpinning is refused while the tab is running.
        if (tab.isRunning) return
        analytics.track(
            AnalyticsEvent.ARTIFACT_UNPINNED,
            buildRunInputs() + mapOf(AnalyticsKey.PINNED_ARTIFACT_ID.withValue(id), AnalyticsKey.FILENAME.withValue(File(artifact.path).name)),
        )
        viewModelScope.launch {
            // The tab takes the list the store returns rather than filtering its local copy.
            val remaining = store.unpinArtifact(workflowId, artifact)
            updateEntry(workflowId) { it.copy(pinnedArtifacts = remaining) }
        }
    }

    fun openWorkerConfig(workerId: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val workflow = uiState.value.workflowTabs[workflowId]?.workflow ?: return
        // Ids not in the current workflow are ignored, so no selection or event is recorded.
        if (workflow.workers.none { it.id == workerId }) return
        val selection = ControlReadiness.Worker(workerId)
        updateEntry(workflowId) { it.withSelection(selection) }
        analytics.track(
            AnalyticsEvent.WORKER_CONFIG_OPENED,
            AnalyticsBuckets.forWorker(workflow, workerId) +
                mapOf(
                    AnalyticsKey.WORKFLOW_ID.withValue(workflowId),
                    AnalyticsKey.SCREEN.withValue("builder"),
                ),
        )
    }

    fun openControlConfig(controlId: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        // Falls back to the workflow snapshot of the run selected on the canvas.
        val control = tab.workflow.controls.firstOrNull { it.id == controlId }
            ?: tab.selectedCanvasRunId
                ?.let { runId -> tab.runManifests.firstOrNull { it.runId == runId }?.workflowSnapshot }
                ?.controls
                ?.firstOrNull { it.id == controlId }
            ?: return
        val selection = ControlReadiness.Control(controlId)
        updateEntry(workflowId) { it.withRouteTarget(selection, control, tab) }
    }

}
