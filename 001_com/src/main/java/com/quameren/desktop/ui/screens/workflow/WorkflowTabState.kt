/*
 * Holds the state of one open workflow tab: the edited and executable workflow, per-worker UI
 * state, execution status and messages, paged run history, historical log viewing, pinned
 * artifacts, pending run or retry prompts and node-detail editing. Every field is a val, so any
 * change means building a new instance, such as through copy.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.RunStorageInfo
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.desktop.ui.screens.builder.components.WorkerUiState
import kotlinx.coroutines.Job

/**
 * Only the id and both workflows lack defaults, so a fresh tab starts idle in NotStarted with
 * empty history and a run-history limit of 50. The live executionJob takes part in equals and
 * hashCode.
 */
data class WorkflowTabState(
    val workflowId: String,
    val workflow: Workflow,
    val executableWorkflow: Workflow,
    val workerStates: Map<String, WorkerUiState> = emptyMap(),
    val isRunning: Boolean = false,
    val executionState: WorkflowExecutionState = WorkflowExecutionState.NotStarted,
    val workflowError: String? = null,
    val statusMessage: String? = null,
    val runSummaries: List<WorkflowRunSummary> = emptyList(),
    val runManifests: List<WorkflowRunManifest> = emptyList(),
    val runStorageInfos: List<RunStorageInfo> = emptyList(),
    val unreadableRuns: Map<String, String> = emptyMap(),
    val runHistoryTotalCount: Int = 0,
    val runHistoryHasOlder: Boolean = false,
    val runHistoryLoadedLimit: Int = 50,
    val runHistoryLoading: Boolean = false,
    val selectedCanvasRunId: String? = null,
    val pinnedArtifacts: List<PinnedArtifact> = emptyList(),
    val selectedLogRunId: String? = null,
    val historicalRunLogs: List<UiLogEntry> = emptyList(),
    val historicalLogTagFilters: Set<String> = emptySet(),
    val pendingRunPreparation: BuilderPreparedRunUiModel? = null,
    val pendingItemRetry: BuilderViewState? = null,
    val focusedNode: SelectionTarget? = null,
    val detailDraft: WorkflowNodeDetailDraft? = null,
    val runRequestId: String? = null,
    val executionJob: Job? = null
)
