package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import com.quameren.desktop.agentcontrol.AgentStateException
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.integration.IntegrationService
import com.quameren.desktop.ui.screens.builder.canvas.CanvasViewport
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class WorkflowManagerViewModel(
    private val workflowRunner: WorkflowRunner,
    private val repositoryRegistry: RepositoryRegistry,
    private val analytics: AnalyticsTracker,
    private val integrationService: IntegrationService?,
    private val runCoordinator: WorkflowRunCoordinator,
    private val runStore: WorkflowRunStore,
    private val projectDbBrowser: ProjectDbBrowser?,
) : ViewModel() {
    private val logger: KLogger = KotlinLogging.logger {}
    private val projectDbState: StateFlow<ProjectDbBrowserState> =
        projectDbBrowser?.state ?: MutableStateFlow(ProjectDbBrowserState())
    private val uiState = MutableStateFlow(WorkflowManagerUiState())
    private val screenState: StateFlow<WorkflowManagerScreenState> =
        MutableStateFlow(WorkflowManagerScreenState())

    private var workflowRepository: WorkflowRepository? = null
    private var workerTemplateRepository: WorkerTemplateRepository? = null
    private var workflowTemplateRepository: WorkflowTemplateRepository? = null
    private var activeFolderPath: String? = null
    private var databaseLease: ProjectDatabaseLease? = null

    // Bumped on every project switch so that a slower, older open can tell it was superseded.
    private var openGeneration: Long = 0L

    private var openJob: Job? = null
    private var folderWatchJob: Job? = null
    private var saveJob: Job? = null
    private var triggerSyncJob: Job? = null
    private var approvalSyncJob: Job? = null

    private val viewports = ConcurrentHashMap<String, CanvasViewport>()
    private val canvasPositions = ConcurrentHashMap<String, CanvasPosition>()
    private val debounceJobs = ConcurrentHashMap<String, Job>()

    private suspend fun openProjectDatabase(project: Project): Result<Unit> {
        // Opening the project whose folder is already active is a no-op: the current lease,
        // repositories and UI state stay as they are.
        if (activeFolderPath == project.folderPath) {
            return Result.success(Unit)
        }
        // The generation is captured before the first suspension, so after acquire() a later open
        // shows up as a mismatch.
        openGeneration += 1
        val generation = openGeneration
        // The previous project's lease and folder are released before the new one is acquired.
        releaseDatabase()
        closeProject(activeFolderPath)
        analytics.track(
            AnalyticsEvent.PROJECT_OPENED,
            mapOf(
                AnalyticsKey.PROJECT_ID.of(project.id),
                AnalyticsKey.PROJECT_NAME.of(project.name),
            ),
        )
        activeFolderPath = project.folderPath
        // Viewports, canvas positions and pending debounce jobs belong to the old project, so they
        // are dropped to keep them from writing into the new one.
        viewports.clear()
        canvasPositions.clear()
        debounceJobs.values.forEach { it.cancel() }
        debounceJobs.clear()
        uiState.update {
            it.copy(
                project = project,
                workflows = emptyMap(),
                selectedWorkflowId = null,
                isLoading = true,
                runs = emptyList(),
            )
        }

        return try {
            val databasePath = project.databasePath
            logger.info { "Opening project database for ${project.name} at $databasePath" }
            // Acquisition runs on the IO dispatcher and suspends, and another project switch can
            // happen meanwhile.
            val lease = withContext(Dispatchers.IO) { projectDatabaseManager.acquire(project) }
            // Only adopt the lease if no newer project change happened while it was being acquired.
            if (openGeneration == generation && uiState.value.project?.id == project.id) {
                // Any lease adopted in the meantime is closed before being replaced, so only one
                // lease is held at a time.
                databaseLease?.close()
                databaseLease = lease
                workflowRepository = lease.workflowRepository
                workerTemplateRepository = lease.workerTemplateRepository
                workflowTemplateRepository = lease.workflowTemplateRepository
                repositoryRegistry.register(
                    workflowRepository,
                    workerTemplateRepository,
                    workflowTemplateRepository,
                    project.id,
                )
                // A null from currentRuns() counts as no runs, and only unfinished runs of this
                // project are passed on.
                val activeRuns =
                    (runCoordinator.currentRuns() ?: emptyList())
                        .filter { !it.status.isFinished && it.key.projectId == project.id }
                withContext(Dispatchers.IO) {
                    // The sets drop duplicate workflow ids and keep first-seen order, and runs
                    // without a runId are skipped.
                    runManifestStore.reconcile(
                        File(project.folderPath),
                        activeRuns.mapTo(LinkedHashSet()) { it.key.workflowId },
                        activeRuns.mapNotNullTo(LinkedHashSet()) { it.runId },
                    )
                }

                logger.info { "Project database ready" }
                // Reset comes before restore so runs from the previous project are not left in the
                // store.
                runStore.reset()
                runStore.restore()
                refreshProjectDb()
                restartFolderWatch()
                scheduleSave()
                startTriggerSync()
                startApprovalSync()
                Result.success(Unit)
            } else {
                // A superseded lease is closed here, since nothing else holds a reference to it.
                lease.close()
                Result.failure(AgentStateException("Project opening was superseded by another project change."))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Failed to open project database" }
            val properties =
                mapOf(
                    AnalyticsKey.SCREEN.of("workflow_manager"),
                    AnalyticsKey.ERROR_CATEGORY.of("project_database"),
                    AnalyticsKey.ERROR_TYPE.of(e::class.simpleName),
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED.of(e.message),
                )
            analytics.track(AnalyticsEvent.ERROR_REPORTED, properties)
            analytics.captureException(e, properties, AnalyticsEvent.ERROR_REPORTED)
            // The registry is cleared and loading ended only if no newer open has started, so a
            // failed older open cannot wipe a newer project's state.
            if (openGeneration == generation) {
                repositoryRegistry.register(null)
                uiState.update { it.copy(isLoading = false) }
            }
            Result.failure(e)
        }
    }

    fun refreshProjectDb() {
        projectDbBrowser?.refresh()
    }

    /**
     * These delegates return null and do nothing when no browser is present.
     */
    fun selectProjectDbTable(table: String): Unit? = projectDbBrowser?.selectTable(table)

    fun updateProjectDbQuery(query: ProjectDbQuery): Unit? = projectDbBrowser?.updateQuery(query)

    fun previousProjectDbPage(): Unit? = projectDbBrowser?.previousPage()

    fun nextProjectDbPage(): Unit? = projectDbBrowser?.nextPage()

    fun reloadProjectDbTable(): Unit? = projectDbBrowser?.reload()

    fun setProjectDbPanelOpen(open: Boolean): Unit? = projectDbBrowser?.setPanelOpen(open)

    fun refreshProjectDbTables(): Unit? = projectDbBrowser?.refreshTables()

    fun exportProjectDbTable(file: File): Unit? = projectDbBrowser?.exportTableToCsv(file)

    fun backupProjectDb(file: File): Unit? = projectDbBrowser?.backupDatabase(file)

    fun chooseProjectDbTableExport() {
        // Export is a no-op without a selected table or an open project.
        val table = projectDbState.value.selectedTable ?: return
        val folderPath = uiState.value.project?.folderPath ?: return
        val folder = File(folderPath)
        val chooser =
            JFileChooser(folder).apply {
                dialogTitle = "Export Project DB table '$table' to CSV"
                selectedFile = File(folder, "$table-${fileTimestamp()}.csv")
                fileSelectionMode = JFileChooser.FILES_ONLY
            }
        // Cancel and dialog errors both end here without exporting.
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
            return
        }
        val file = chooser.selectedFile ?: return
        exportProjectDbTable(file)
    }

    fun chooseProjectDbBackup() {
        val baseName =
            uiState.value.project?.name?.let { Regex("[^a-zA-Z0-9._-]").replace(it, "-") } ?: "project"
        val folder = File(System.getProperty("user.home"))
        val chooser =
            JFileChooser(folder).apply {
                dialogTitle = "Back up Project DB"
                selectedFile = File(folder, "$baseName-project-data-${fileTimestamp()}.sqlite")
                fileSelectionMode = JFileChooser.FILES_ONLY
            }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
            return
        }
        val file = chooser.selectedFile ?: return
        backupProjectDb(file)
    }

    /**
     * Local time to the second, so two exports of the same table within one second propose the
     * same file name.
     */
    private fun fileTimestamp(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))

    fun setProjectDbFilter(filter: String): Unit? = projectDbBrowser?.setFilter(filter)

    fun closeProjectDbCell(): Unit? = projectDbBrowser?.closeCell()

    fun openProjectDbCell(table: String, column: String, rowId: Long, offset: Long) {
        // Any open cell is closed first so at most one cell is open.
        projectDbBrowser?.closeCell()
        projectDbBrowser?.openCell(table, column, rowId, offset)
    }
}
