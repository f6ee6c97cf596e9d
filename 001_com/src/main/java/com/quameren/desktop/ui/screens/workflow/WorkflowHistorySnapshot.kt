/*
 * Bundles a workflow's run history into one immutable value: run summaries, manifests, storage
 * details, unreadable runs keyed by string, pinned artifacts, run counts and the logs of a
 * selected run.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.usecases.builder.RunStorageInfo
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary

/**
 * Being private, this type can be built and read only inside this file; the canvas and log run
 * selections are separate nullable ids, so either may be unset alone.
 */
private data class WorkflowHistorySnapshot(
    val summaries: List<WorkflowRunSummary>,
    val manifests: List<WorkflowRunManifest>,
    val storageInfos: List<RunStorageInfo>,
    val unreadableRuns: Map<String, String>,
    val pinnedArtifacts: List<PinnedArtifact>,
    val totalRunCount: Int,
    val hasOlderRuns: Boolean,
    val selectedCanvasRunId: String?,
    val selectedLogRunId: String?,
    val historicalRunLogs: List<UiLogEntry>,
)
