package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionService
import com.quameren.desktop.domain.usecases.builder.ControlEdge
import com.quameren.desktop.domain.usecases.builder.WorkflowRunPaths
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class WorkflowManagerViewModel(
    private val addFileUseCase: WorkflowRunStore,
    private val appSettings: ProjectDbStore?,
    private val closeProjectUseCase: ControlEdge,
    private val builderUseCases: ArtifactPromotionService,
    private val workflowUseCase: WorkflowRunner,
    private val dispatcher: CoroutineDispatcher,
) : ViewModel() {
    private val logger: KLogger = KotlinLogging.logger {}

    private val uiState = MutableStateFlow(ScreenState())

    private var activeWorkflowPath: String? = null
    private var generation: Long = 0L

    private val mutationLock = Any()

    // pending run refresh requests, keyed by workflow id
    private val runRefreshGate = ConcurrentHashMap<String, NodeSelection>()
    private var workflowStore: WorkflowRepository? = null
    private var databaseLease: ProjectDatabaseLease? = null

    private val stateLock = Mutex()

    private suspend fun refreshRuns(workflowId: String) {
        // keep serving requests for this workflow until none is pending
        while (true) {
            // Taking the request removes it, so a request queued while this pass works is picked
            // up by the next pass, and the loop ends once nothing is pending for this workflow.
            val selection = synchronized(mutationLock) { runRefreshGate.remove(workflowId) } ?: return
            // Captured before the off-thread work so that results can be dropped if the generation
            // changes in the meantime.
            val refreshGeneration = generation
            val tab = uiState.value.tabs[workflowId] ?: return
            val activePath = activeWorkflowPath ?: return
            val activeStore = workflowStore ?: return

            val result =
                runCatching {
                    withContext(dispatcher) {
                        buildRunSnapshot(activePath, activeStore, tab, selection)
                    }
                }
            val error = result.exceptionOrNull()
            if (error != null) {
                // runCatching also catches coroutine cancellation, so it is rethrown here instead
                // of being reported as a failed refresh.
                if (error is CancellationException) throw error
                logger.warn(error) { "Failed to refresh runs of workflow $workflowId" }
                // A failure marks the tab and moves on to the next pending request rather than
                // ending the loop.
                updateTab(workflowId) { markRunRefreshFailed(it) }
                continue
            }
            val snapshot = result.getOrThrow()
            // Drops a snapshot built for an older generation or for a workflow path that is no
            // longer active.
            if (refreshGeneration != generation || activeWorkflowPath != activePath) continue
            updateTab(workflowId) { applyRunSnapshot(snapshot, selection, it) }
            // Only a visible run that appears in the current summaries is followed.
            snapshot.visibleRunId?.let { visibleId ->
                snapshot.runSummaries
                    .firstOrNull { it.runId == visibleId }
                    ?.let { workflowUseCase.followRun(it.runPath) }
            }

            // finished runs whose size is not known yet
            val unsizedIds =
                snapshot.runSummaries
                    .filter {
                        // Runs still CREATED or RUNNING are never measured.
                        it.sizeBytes == null &&
                            it.status !in setOf(WorkflowRunStatus.CREATED, WorkflowRunStatus.RUNNING)
                    }
                    .map { it.runId }
            if (unsizedIds.isEmpty()) continue
            val runsDir = WorkflowRunPaths(File(activePath)).workflowDirectory(tab.workflow)
            val sized =
                withContext(dispatcher) {
                    addFileUseCase.measureRunSizes(runsDir, unsizedIds)
                }
            // Checked again because the generation or active path may have changed while sizes
            // were measured.
            if (refreshGeneration != generation || activeWorkflowPath != activePath) continue
            val byId = sized.associateBy { it.runId }
            updateTab(workflowId) { applyRunSizes(byId, it) }
        }
    }

    private fun buildRunSnapshot(
        workflowPath: String,
        repository: WorkflowRepository,
        tab: WorkflowTabState,
        selection: NodeSelection,
    ): WorkflowHistorySnapshot {
        val runStore = WorkflowRunPaths(File(workflowPath))
        val runsDir = runStore.workflowDirectory(tab.workflow)
        val manifests = repository.runRecords(tab.workflow.id)
        val summaryPage = addFileUseCase.summarizePinnedRuns(runsDir, manifests, selection.query)
        val summariesById = summaryPage.summaries.associateBy { it.runId }
        // The last summary in the page is treated as the newest run.
        val newestId = summaryPage.summaries.lastOrNull()?.runId
        val visibleExists = { runId: String ->
            runId in summariesById || tab.runHistory.any { it.runId == runId }
        }
        val visibleId =
            if (selection.selectNewest) {
                newestId
            } else {
                // A remembered visible run is kept only if it is still in the summaries or in the
                // cached history; otherwise none is shown.
                tab.visibleRunId?.takeIf(visibleExists)
            }
        val forkId = tab.forkRunId?.takeIf(visibleExists)
        // Manifests are kept only for the newest, the last successful, the visible and the fork run.
        val historyIds =
            buildSet {
                newestId?.let(::add)
                summaryPage.summaries
                    .lastOrNull { it.status == WorkflowRunStatus.SUCCEEDED || it.status == WorkflowRunStatus.PARTIAL_SUCCESS }
                    ?.runId?.let(::add)
                visibleId?.let(::add)
                forkId?.let(::add)
            }
        val cachedById = tab.runHistory.associateBy { it.runId }
        val manifestHistory =
            historyIds.mapNotNull { runId ->
                val summary = summariesById[runId]
                val cached = cachedById[runId]
                (
                    cached?.takeIf { summary == null || it.updatedAt == summary.updatedAt }
                        ?: addFileUseCase.readRunManifestById(runsDir, runId).getOrNull()
                )
            }.sortedBy { it.runId }
        // Fork artifacts are empty when the fork run's manifest could not be loaded.
        val forkArtifacts =
            forkId
                ?.let { selected -> manifestHistory.firstOrNull { it.runId == selected } }
                ?.let { addFileUseCase.readRunArtifactsFor(File(it.runPath)) }
                .orEmpty()
        return WorkflowHistorySnapshot(
            summaryPage.summaries,
            manifestHistory,
            summaryPage.promotedArtifacts,
            summaryPage.promotedRunIds,
            manifests,
            summaryPage.retainedArtifactFiles,
            summaryPage.lastRunId,
            visibleId,
            forkId,
            forkArtifacts,
        )
    }
}
