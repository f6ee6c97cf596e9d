/*
 * Immutable state for the workflow builder screen. It holds the project, file tree, per-workflow
 * tabs and per-workflow live log state. Almost every derived property reads from the tab keyed by
 * selectedWorkflowId. The log properties switch together between a selected historical run's logs
 * and the workflow's live logs, so changes to one branch should be mirrored in the others.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.logging.WorkflowLogsState
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.repository.WorkflowLoadResult
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStorageInfo
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.desktop.ui.screens.builder.components.EditorState

/**
 * workflowTabs and logsState are both keyed by workflow id, so the same selectedWorkflowId picks
 * the tab and its live logs.
 */
data class BuilderUiState(
    val currentProject: Project? = null,
    val fileTree: FileTreeNode? = null,
    val expandedPaths: Set<String> = emptySet(),
    val isRefreshing: Boolean = false,
    val logsState: Map<String, WorkflowLogsState> = emptyMap(), // Map of workflow id to logs state
    val workflowTabs: Map<String, WorkflowTabState> = emptyMap(),
    val selectedWorkflowId: String? = null,
    val workflowsLoading: Boolean = false,
    val unsupportedWorkflows: List<WorkflowLoadResult.UnreadableWorkflow> = emptyList(),
    val templates: List<WorkerTemplate> = emptyList(),
    // Workflow Templates
    val workflowTemplates: List<WorkflowTemplate> = emptyList()
) {
    /**
     * This is null when no workflow is selected, or when the id has no entry in workflowTabs.
     * Every tab-derived property below then falls back: executionState to NotStarted, lists to
     * empty and nullable values to null.
     */
    val selectedTab: WorkflowTabState?
        get() = selectedWorkflowId?.let(workflowTabs::get)

    val selectedWorkflow: Workflow?
        get() = selectedTab?.workflow

    val selectedWorkflowDraft: Workflow?
        get() = selectedTab?.executableWorkflow

    // A selected historical run shows its own logs; live logs keep entries without a project or of the current one.
    val logEntries: List<UiLogEntry>
        get() = selectedTab?.let { tab ->
            tab.selectedLogRunId?.let {
                // The historical branch is taken only when selectedLogRunId is non-null. Otherwise
                // the elvis operator falls through to the live entries, filtered by logSources,
                // which in that case resolves to the workflow's activeTagFilters.
                ArtifactPinner.filterByGroups(tab.historicalRunLogs, tab.historicalLogTagFilters)
            }
        } ?: ArtifactPinner.filterByGroups(liveLogEntries, logSources)

    // The live logs of the selected workflow without a project or of the current one, before the tag filters.
    private val liveLogEntries: List<UiLogEntry>
        get() = selectedWorkflowId
            ?.let { id ->
                logsState[id]?.logs?.filter { it.projectId == null || it.projectId == currentProject?.id }
            }
            .orEmpty()

    val tabStates: Map<String, EditorState>
        get() = selectedTab?.workerStates.orEmpty()

    val isLoading: Boolean
        get() = selectedTab?.isRunning == true

    val tabTitle: String?
        get() = selectedTab?.workflowError

    val tabSubtitle: String?
        get() = selectedTab?.statusMessage

    /**
     * This follows the same historical-or-live choice as logEntries but ignores the tag filters,
     * so every tag stays offered even when filters hide entries. For example, entries tagged {a,b}
     * and {b} give {a,b}.
     */
    val logFields: Set<String>
        get() = (
            selectedTab
                ?.takeIf { it.selectedLogRunId != null }
                ?.historicalRunLogs
                ?: liveLogEntries
            ).flatMap { it.tags }.toSet()

    /**
     * If the historical run's tag filters are null, the elvis operator falls back to the live
     * activeTagFilters even while a run is selected.
     */
    val logSources: Set<String>
        get() = selectedTab
            ?.takeIf { it.selectedLogRunId != null }
            ?.historicalLogTagFilters
            ?: selectedWorkflowId
                ?.let { logsState[it]?.activeTagFilters }
                .orEmpty()

    val historicalRunId: String?
        get() = selectedTab?.selectedLogRunId

    /**
     * The title derives from historicalRunId, so it switches in step with logEntries and
     * logFields.
     */
    val logsTitle: String
        get() = historicalRunId?.let { "Historical logs: $it" } ?: "Live workflow logs"

    val executionState: WorkflowExecutionState
        get() = selectedTab?.executionState ?: WorkflowExecutionState.NotStarted

    val runManifests: List<WorkflowRunManifest>
        get() = selectedTab?.runManifests ?: emptyList()

    val runSummaries: List<WorkflowRunSummary>
        get() = selectedTab?.runSummaries ?: emptyList()

    val workflowArtifacts: List<WorkflowRunStorageInfo>
        get() = selectedTab?.runStorageInfos ?: emptyList()

    val tabStatus: String?
        get() = selectedTab?.selectedCanvasRunId

    val pinnedArtifacts: List<PinnedArtifact>
        get() = selectedTab?.pinnedArtifacts.orEmpty()

    val selectedTabDetails: PendingRunPreparation?
        get() = selectedTab?.pendingRunPreparation

    val selectedTabMetadata: PendingItemRetry?
        get() = selectedTab?.pendingItemRetry

    /**
     * This is the executable draft of the selected tab (selectedWorkflowDraft), not the saved
     * selectedWorkflow.
     */
    val activeWorkflow: Workflow?
        get() = selectedWorkflowDraft
}
