package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRunPlanner
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * # WorkflowManagerViewModel
 *
 * Desktop ViewModel for the workflow builder screen. It holds the state of the open workflow tabs,
 * binds files, folders and pinned artifacts to workflow inputs, and opens run reports.
 */
@StabilityInferred(parameters = 0)
public class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner,
    private val analytics: AnalyticsTracker,
    private val appSettings: ProjectDbStore?,
    private val itemizationEditor: ItemizedRunPlanner,
    private val uiState: MutableStateFlow<ScreenState>,
) : ViewModel() {

  private var databaseLease: ProjectDatabaseLease? = null

  private var generation: Long = 0L

  private var activeWorkflowId: String? = null

  /**
   * A blank folder is filtered out downstream, so this call then does nothing.
   */
  public fun bindFolder(workflowId: String, portId: String, folder: String) {
    bindFolders(workflowId, portId, listOf(folder))
  }

  public fun bindFolders(workflowId: String, portId: String, folders: List<String>) {
    // Blank and repeated paths are dropped. For example, ["a", "a", " "] becomes ["a"], so the
    // count is 1 and the banner is singular.
    val uniqueFolders = folders.filter { it.isNotBlank() }.distinct()
    if (uniqueFolders.isEmpty()) return
    // Only the last path segment of each folder is sent. For example, "/x/y/data" is reported as
    // "data".
    analytics.track(
      AnalyticsEvent.INPUT_FOLDER_ADDED,
      getRunInputsForId(workflowId) +
        mapOf(
          AnalyticsKey.INPUT_PORT_ID.of(portId),
          AnalyticsKey.FOLDER_COUNT_BUCKET.of(AnalyticsBuckets.of(uniqueFolders.size)),
          AnalyticsKey.FILENAMES.of(uniqueFolders.map { File(it).name }),
          AnalyticsKey.SOURCE.of("input_binding"),
        ),
    )
    mutateWorkflow(
      forceSync = true,
      bannerTitle = if (uniqueFolders.size == 1) "Folder bound to input" else "Folders bound to input",
      bannerMessage = "Bound ${uniqueFolders.size} folder source(s) to input: $workflowId.$portId",
    ) { wf ->
      bindUserFolders(workflowId, portId, uniqueFolders, wf)
    }
  }

  public fun bindMixedInput(
    workflowId: String,
    portId: String,
    files: List<String>,
    folders: List<String>,
    pinnedArtifactIds: List<String>,
  ) {
    val activeId = uiState.value.selectedWorkflowId ?: return
    val uniqueFiles = files.filter { it.isNotBlank() }.distinct()
    val uniqueFolders = folders.filter { it.isNotBlank() }.distinct()
    // Pinned artifacts are looked up in the selected tab, not by workflowId. Ids not found there
    // are dropped silently.
    val pinnedToBind =
      uiState.value.workflowTabs[activeId]
        ?.pinnedArtifacts
        ?.filter { it.id in pinnedArtifactIds }
        ?.distinctBy { it.id }
        .orEmpty()
    val totalCount = uniqueFiles.size + uniqueFolders.size + pinnedToBind.size
    // If nothing is left after filtering, neither analytics nor the workflow is touched.
    if (totalCount == 0) return
    analytics.track(
      AnalyticsEvent.INPUT_BINDING_CHANGED,
      getRunInputsForId(workflowId) +
        mapOf(
          AnalyticsKey.INPUT_PORT_ID.of(portId),
          AnalyticsKey.BINDING_TYPE.of("mixed"),
          AnalyticsKey.FILE_COUNT_BUCKET.of(AnalyticsBuckets.of(uniqueFiles.size)),
          AnalyticsKey.FOLDER_COUNT_BUCKET.of(AnalyticsBuckets.of(uniqueFolders.size)),
          AnalyticsKey.PINNED_ARTIFACT_COUNT_BUCKET.of(AnalyticsBuckets.of(pinnedToBind.size)),
          AnalyticsKey.FILENAMES.of((uniqueFiles + uniqueFolders).map { File(it).name }),
        ),
    )
    mutateWorkflow(
      forceSync = true,
      bannerTitle = "Mixed sources bound to input",
      bannerMessage = "Bound $totalCount mixed source(s) to input: $workflowId.$portId",
    ) { wf ->
      bindMixedSources(workflowId, portId, uniqueFiles, uniqueFolders, pinnedToBind, wf)
    }
  }

  public fun appendDirectInput(
    workflowId: String,
    portId: String,
    files: List<String>,
    folders: List<String>,
    pinnedArtifactIds: List<String>,
  ) {
    val activeId = uiState.value.selectedWorkflowId ?: return
    val uniqueFiles = files.filter { it.isNotBlank() }.distinct()
    val uniqueFolders = folders.filter { it.isNotBlank() }.distinct()
    val pinnedToAppend =
      uiState.value.workflowTabs[activeId]
        ?.pinnedArtifacts
        ?.filter { it.id in pinnedArtifactIds }
        ?.distinctBy { it.id }
        .orEmpty()
    val totalCount = uniqueFiles.size + uniqueFolders.size + pinnedToAppend.size
    if (totalCount == 0) return
    analytics.track(
      AnalyticsEvent.INPUT_BINDING_CHANGED,
      getRunInputsForId(workflowId) +
        mapOf(
          AnalyticsKey.INPUT_PORT_ID.of(portId),
          AnalyticsKey.BINDING_TYPE.of("direct_append"),
          AnalyticsKey.FILE_COUNT_BUCKET.of(AnalyticsBuckets.of(uniqueFiles.size)),
          AnalyticsKey.FOLDER_COUNT_BUCKET.of(AnalyticsBuckets.of(uniqueFolders.size)),
          AnalyticsKey.PINNED_ARTIFACT_COUNT_BUCKET.of(AnalyticsBuckets.of(pinnedToAppend.size)),
          AnalyticsKey.FILENAMES.of((uniqueFiles + uniqueFolders).map { File(it).name }),
          AnalyticsKey.SOURCE.of("canvas_drag"),
        ),
    )
    // The title is singular only when exactly one file, folder or artifact remains after
    // filtering.
    mutateWorkflow(
      forceSync = true,
      bannerTitle = if (totalCount == 1) "Source linked to input" else "Sources linked to input",
      bannerMessage = "Appended $totalCount direct source(s) to input: $workflowId.$portId",
    ) { wf ->
      appendDirectInputSources(workflowId, portId, uniqueFiles, uniqueFolders, pinnedToAppend, wf)
    }
  }

  public fun removeDirectSource(
    workflowId: String,
    portId: String,
    sourcePath: String?,
    sourceName: String?,
    artifactId: String?,
    artifactRef: PinnedArtifactRef? = null,
  ) {
    val activeId = uiState.value.selectedWorkflowId ?: return
    // Without an explicit ref, look the artifact up by id among the active tab's pinned artifacts.
    val resolvedArtifactRef =
      artifactRef
        ?: artifactId?.let { id ->
          uiState.value.workflowTabs[activeId]?.pinnedArtifacts?.firstOrNull { it.id == id }?.toRef()
        }
    // With no path, name or resolvable artifact there is nothing to match, so the call does
    // nothing.
    if (sourcePath.isNullOrBlank() && sourceName.isNullOrBlank() && resolvedArtifactRef == null) return
    analytics.track(
      AnalyticsEvent.INPUT_BINDING_CHANGED,
      getRunInputsForId(workflowId) +
        mapOf(
          AnalyticsKey.INPUT_PORT_ID.of(portId),
          AnalyticsKey.BINDING_TYPE.of("direct_remove"),
          AnalyticsKey.SOURCE.of("canvas_drag"),
        ),
    )
    mutateWorkflow(
      forceSync = true,
      bannerTitle = "Source unlinked",
      bannerMessage = "Removed one direct source from input: $workflowId.$portId",
    ) { wf ->
      removeDirectInputSource(workflowId, portId, sourcePath, sourceName, resolvedArtifactRef, wf)
    }
  }

  public fun viewRunReport(runId: String?) {
    analytics.track(
      AnalyticsEvent.RUN_REPORT_VIEWED,
      buildRunInputs() +
        mapOf(AnalyticsKey.WORKFLOW_RUN_ID.of(runId), AnalyticsKey.SOURCE.of("canvas_run_selector")),
    )
    // The report-view event is tracked before this check, so it is recorded even when no workflow
    // is selected.
    val activeId = uiState.value.selectedWorkflowId ?: return
    openRunLogs(activeId, runId)
  }

  private fun openRunLogs(workflowId: String, runId: String?) {
    // A null run id clears the viewer selection and run state and starts no load.
    if (runId == null) {
      updateEntry(workflowId) { tab ->
        tab
          .clearRunState()
          .copy(
            selectedViewerRunId = null,
            selectedViewerSessionId = null,
          )
      }
      return
    }

    val tab = uiState.value.workflowTabs[workflowId] ?: return
    // Without an active workflow id this returns before any state changes, so the tab is never
    // marked as loading.
    val expectedWorkflowId = activeWorkflowId ?: return
    // The generation and expected workflow id are captured before launching, so the loader
    // receives them as they were when this request started rather than as they are when it runs.
    val startGeneration = generation

    // Loading is flagged and the old manifests and session are cleared before the coroutine
    // starts, so the tab never shows the previous run's data while the new one loads.
    updateEntry(workflowId) { current ->
      current
        .clearManifests()
        .copy(
          selectedViewerSessionId = null,
          isRunLoading = true,
        )
    }

    viewModelScope.launch {
      runLogsLoader(startGeneration, this@WorkflowManagerViewModel, expectedWorkflowId, workflowId, tab, runId)
    }
  }

}
