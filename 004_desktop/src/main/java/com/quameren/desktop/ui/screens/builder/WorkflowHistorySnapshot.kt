/*
 * Holds workflow run history as one immutable value: per-run lists, string-keyed unreadable runs,
 * pinned artifacts, run counts and selected run ids. Being internal, it is visible only inside its
 * module.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStorageInfo
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary

internal data class WorkflowHistorySnapshot(
    val summaries: List<WorkflowRunSummary>,
    val manifests: List<WorkflowRunManifest>,
    val storageInfos: List<WorkflowRunStorageInfo>,
    val unreadableRuns: Map<String, String>,
    val pinnedArtifacts: List<PinnedArtifact>,
    val totalRunCount: Int,
    val hasOlderRuns: Boolean,
    val selectedCanvasRunId: String?,
    val selectedLogRunId: String?,
    val historicalRunLogs: List<UiLogEntry>,
)
