package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

internal class BuilderScreenActions(
    private val generation: Long,
    private val owner: BuilderScreenModel,
    private val baseDir: String,
    private val tabId: String,
    private val tabState: WorkflowTabState,
    private val runId: String,
) {
    suspend fun CoroutineScope.runSuspend() {
        runCatching {
            // The file reads run on owner.ioContext, and the tab is updated only after they
            // finish.
            withContext(owner.ioContext) {
                val folder = WorkflowRunStore(File(baseDir)).workflowFolder(tabState.workflow)
                val summary = owner.runReader.loadSummary(folder, runId).getOrThrow()
                // Reuse the cached manifest only while it is current and its run folder still exists.
                val manifest = tabState.runManifests
                    .firstOrNull { it.runId == runId }
                    ?.takeIf { it.updatedAt == summary.updatedAt && File(it.runPath).isDirectory }
                    ?: owner.runReader.loadManifest(folder, runId).getOrThrow()
                // While the tab is running and this run is CREATED or RUNNING, its logs are not
                // read and an empty artifact list is pinned.
                val artifacts = if (
                    tabState.isRunning &&
                    manifest.status in setOf(WorkflowRunStatus.CREATED, WorkflowRunStatus.RUNNING)
                ) {
                    emptyList()
                } else {
                    owner.runReader.loadLogs(File(manifest.runPath))
                }
                Triple(summary, manifest, artifacts)
            }
        }.onSuccess { (summary, manifest, artifacts) ->
            // Apply the result only if no newer load has started in the meantime.
            if (generation == owner.loadGeneration && baseDir == owner.activeRunId) {
                owner.recentRuns.markOpened(manifest.runPath)
                // The new entry is appended after the existing ones, so distinctBy keeps an entry
                // already in the tab over the newly loaded one with the same runId.
                owner.updateTab(tabId) { tab ->
                    tab.copy(
                        runSummaries = (tab.runSummaries + summary)
                            .distinctBy { it.runId }
                            .sortedWith(RunSummaryCreatedAtComparator()),
                        runManifests = (tab.runManifests + manifest)
                            .distinctBy { it.runId }
                            .sortedWith(RunManifestCreatedAtComparator()),
                        runHistoryHasOlder = false,
                        selectedLogRunId = manifest.runId,
                        pendingRunPreparation = manifest.runId.takeUnless {
                            // The preparation stays null for a live run in a running tab.
                            tab.isRunning && manifest.status in setOf(WorkflowRunStatus.CREATED, WorkflowRunStatus.RUNNING)
                        },
                        pinnedArtifacts = artifacts,
                        historicalLogTagFilters = emptySet(),
                    )
                }
            }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            // Errors other than cancellation land here, and the tab shows the error message or the
            // fallback text.
            owner.updateTab(tabId) { tab ->
                tab.copy(
                    workflowError = error.message ?: "The selected run could not be opened.",
                    runHistoryHasOlder = false,
                )
            }
            owner.finishRunOpen(tabId)
        }
    }
    class JobJoinWaiter(
        private val job: Job,
    ) {
        // Waits for the job to complete, then reports false.
        suspend fun CoroutineScope.runSuspend(): Boolean {
            // join returns however the job ended, including by failure or cancellation.
            job.join()
            return false
        }
    }
}
