/*
 * Loads one run of a tab's workflow from the run store under baseDir and returns its summary,
 * manifest and logs. The manifest comes from the tab's cache when it matches the summary on disk,
 * and log reading is skipped for runs that are still active.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class WorkflowRunLoadLambda(private val baseDir: String, private val tab: WorkflowTabState, private val viewModel: WorkflowManagerViewModel, private val runId: String) {
    suspend fun loadRunAsync(scope: CoroutineScope): Triple<WorkflowRunSummary, WorkflowRunManifest, List<UiLogEntry>> {
        val store = WorkflowRunStore2(File(baseDir))
        val workflowDir = store.workflowDirectory(tab.workflow)
        // A failed read throws out of loadRunAsync, and the summary's updatedAt is what the cached
        // manifest is checked against.
        val summary = viewModel.addFileUseCase.readRunSummary(workflowDir, runId).getOrThrow()
        // Only the first manifest with this run id is reused, and only while it is still current on disk
        val cached = tab.runManifests.firstOrNull { it.runId == runId }?.takeIf { it.updatedAt == summary.updatedAt && File(it.runPath).isDirectory() }
        // On a cache miss the manifest is read from disk, and a failed read also propagates to the
        // caller.
        val manifest = cached ?: viewModel.addFileUseCase.readRunManifestById(workflowDir, runId).getOrThrow()
        // Both conditions must hold, so a RUNNING manifest on a tab that is not running still has
        // its logs read.
        val isActive = tab.isRunning && manifest.status in setOf(WorkflowRunStatus.CREATED, WorkflowRunStatus.RUNNING)
        // An active run returns an empty log list instead of reading from the run directory.
        val logs = if (isActive) emptyList<com.quameren.desktop.domain.logging.UiLogEntry>() else viewModel.addFileUseCase.readLogs(File(manifest.runPath))
        return Triple(summary, manifest, logs)
    }
}
