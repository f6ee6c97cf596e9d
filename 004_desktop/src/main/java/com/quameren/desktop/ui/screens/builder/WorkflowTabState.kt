/*
 * Holds everything one open workflow tab shows and tracks as a single immutable value. This covers
 * the edited workflow and the one to execute, per-worker editor states, and run status and errors.
 * It also covers paged run history with its counters, log selection and tag filters, pending
 * preparation and retry requests, the focused node and its draft, the running coroutine Job and
 * the item picker. Being a data class, it changes only by copying in new values.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStorageInfo
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.desktop.ui.screens.builder.components.EditorState
import kotlinx.coroutines.Job

/**
 * Only the id and the two workflows are required. Every other property defaults to an idle tab, so
 * a fresh tab is NotStarted, not running, with a history limit of 50 and empty collections.
 * Equality and hashCode cover every property, executionJob and each list included, so two states
 * match only when all of them agree.
 */
data class WorkflowTabState(
    val workflowId: String,
    val workflow: Workflow,
    val executableWorkflow: Workflow,
    val workerStates: Map<String, EditorState> = emptyMap(),
    val isRunning: Boolean = false,
    val executionState: WorkflowExecutionState = WorkflowExecutionState.NotStarted,
    val workflowError: String? = null,
    val statusMessage: String? = null,
    val runSummaries: List<WorkflowRunSummary> = emptyList(),
    val runManifests: List<WorkflowRunManifest> = emptyList(),
    val runStorageInfos: List<WorkflowRunStorageInfo> = emptyList(),
    val unreadableRuns: Map<String, String> = emptyMap(),
    val runHistoryTotalCount: Int = 0,
    val runHistoryHasOlder: Boolean = false,
    /** How many history runs are currently loaded into the tab. */
    val runHistoryLoadedLimit: Int = 50,
    val runHistoryLoading: Boolean = false,
    val selectedCanvasRunId: String? = null,
    val pinnedArtifacts: List<PinnedArtifact> = emptyList(),
    val selectedLogRunId: String? = null,
    val historicalRunLogs: List<UiLogEntry> = emptyList(),
    val historicalLogTagFilters: Set<String> = emptySet(),
    val pendingRunPreparation: PendingRunPreparation? = null,
    val pendingItemRetry: PendingItemRetry? = null,
    val focusedNode: FocusedNode? = null,
    val detailDraft: DetailDraft? = null,
    val runRequestId: String? = null,
    val executionJob: Job? = null,
    /** The item list open for selection: loading flag, the output it lists, its error, the item keys and the chosen ones. */
    val itemsLoading: Boolean = false,
    val itemsSourceId: String? = null,
    val itemsError: String? = null,
    val items: List<String> = emptyList(),
    val selectedItemIds: Set<String> = emptySet(),
)
