/*
 * Drives the workflow builder screen: it opens a project's database lease, follows the project's
 * workflows and templates into one MutableStateFlow of per-workflow tab states, and turns user
 * actions into repository updates, run starts and analytics events. Most edits go through the
 * repository's updateWorkflow and then write the returned workflow back onto its tab through
 * updateEntry, which changes only a tab that still exists. Run progress reaches the tabs three
 * ways: callbacks from runs this view model started, the coordinator's snapshot and event flows,
 * and the agent task service's summaries; the last two leave alone a tab whose own execution job
 * is active. Run history is read by one refresh worker per workflow that merges queued requests
 * and discards results read for a project that is no longer open. Opening and closing projects
 * bump generation counters, so slower work begun for an older project drops its result instead of
 * overwriting newer state.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.agentcontrol.AgentStateException
import com.quameren.desktop.agentcontrol.ProjectWorkspaceGate
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.analytics.RouteOutcome
import com.quameren.desktop.analytics.fileAnalyticsProperties
import com.quameren.desktop.analytics.flowControlProperties
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.data.marketplace.MarketplaceClient
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.catalog.ImportOutcome
import com.quameren.desktop.domain.catalog.ImportUseCase
import com.quameren.desktop.domain.catalog.WorkflowDependencyInstaller
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.FlowControlKind
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowPrimaryOutput
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.models.builder.WorkflowTemplate
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.domain.repository.WorkflowLoadResult.UnreadableWorkflow
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionService
import com.quameren.desktop.domain.usecases.builder.RunStartDescriptions
import com.quameren.desktop.domain.usecases.builder.ControlEdge
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunSnapshot
import com.quameren.desktop.domain.usecases.builder.CoordinatedRunStatus
import com.quameren.desktop.domain.usecases.builder.RunPreparer
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.controlflow.ConditionEvaluator
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowRules
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowStep
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowEditor
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteDecision
import com.quameren.desktop.domain.usecases.builder.controlflow.toControl
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRunPlanner
import com.quameren.desktop.domain.usecases.builder.isTerminal
import com.quameren.desktop.domain.usecases.builder.revisionKey
import com.quameren.desktop.domain.usecases.builder.revisionKeyOf
import com.quameren.desktop.mcp.IpekMcpRunDebugService
import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.desktop.mcp.IpekMcpRunTaskSummary
import com.quameren.desktop.mcp.McpWorkflowMutationSignal
import com.quameren.desktop.ui.screens.builder.canvas.CanvasNode
import com.quameren.desktop.ui.screens.builder.canvas.CanvasViewport
import com.quameren.desktop.ui.screens.builder.components.EditorState
import com.quameren.desktop.ui.screens.workflow.HistoryRefreshRequest
import com.quameren.desktop.ui.screens.workflow.ProjectFilesViewModel
import com.quameren.desktop.ui.screens.workflow.SelectionTarget
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerStatus
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.SyncState
import com.quameren.desktop.data.marketplace.workflows.PackageMode
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.data.marketplace.workflows.WorkflowExportOptions
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.domain.catalog.WorkflowImporter
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.marketplace.WorkflowMaterializationRequest
import com.quameren.desktop.domain.marketplace.WorkflowMaterializationResult
import com.quameren.desktop.domain.usecases.builder.LargeFanOutAuthorization
import com.quameren.desktop.domain.usecases.builder.RunRequest
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutItem
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan
import java.nio.file.FileSystems
import java.nio.file.StandardWatchEventKinds
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.coroutines.async
import com.quameren.desktop.domain.models.builder.updateRunParameter
import com.quameren.desktop.domain.models.builder.updateWorkerConfig
import com.quameren.desktop.domain.usecases.builder.controlflow.PathOutcome

/**
 * The constructor takes the run engine, plugin manager, run coordinator and worker type registry,
 * plus optional services; a service left null turns its feature off: no agent task tracking
 * without mcpRunTaskService, no refresh on outside edits without mutationSignal, no project-data
 * panel, folder watch or database release without appSettings, no schedule sync without
 * automation, no name lookup without taskTracker and no workspace-gate handler without
 * agentControl.
 */
@StabilityInferred(parameters = 0)
@OptIn(FlowPreview::class)
class WorkflowManagerViewModel internal constructor(
    private val workflowUseCase: WorkflowRunner,
    private val pluginManager: WorkerPluginManager,
    private val preferencesStore: RepositoryRegistry = RepositoryRegistry(),
    private val eventLogger: LogStore = MemoryLogStore(),
    private val mcpRunTaskService: IpekMcpRunTaskService? = null,
    private val analytics: AnalyticsTracker = NoopAnalytics,
    private val mutationSignal: McpWorkflowMutationSignal? = null,
    private val appSettings: ProjectDbStore? = null,
    private val databaseManager: ProjectDatabaseManager = ProjectDatabaseManager(),
    private val workflowStore2: WorkflowRunCoordinator,
    private val automation: AutomationScheduler? = null,
    private val taskTracker: ProjectRepository? = null,
    private val agentControl: ProjectWorkspaceGate? = null,
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    /**
     * Logger named after the enclosing class by KotlinLogging; it is internal, so other code in
     * the module can log through it as well.
     */
    internal val logger: KLogger = KotlinLogging.logger {}

    /**
     * Reads run folders for this class: manifests, logs, run summaries with sizes, and the
     * recovery of interrupted runs when a project lease is adopted.
     */
    internal val addFileUseCase = WorkflowRunStore()
    /**
     * Its prepare call validates a workflow against the project folder and pinned artifacts and
     * yields the run spec hash that preparation stores and runWorkflow compares again just before
     * the start.
     */
    private val canvasUseCases = RunPreparer(workerTypeRegistry)
    /**
     * Edits flow controls: adding, updating and removing Routes, connecting their outputs,
     * exclusive input groups and run starts; each call returns a result whose workflow is then
     * stored.
     */
    private val controlFlowUseCase = ControlFlowEditor(workerTypeRegistry)
    /**
     * Plans the per-item fan-out of the next run, used only for the forecast shown in the run
     * review.
     */
    private val itemizationEditor = ItemizedRunPlanner(workerTypeRegistry)
    /**
     * Plans item retries from an earlier run folder, both when the retry review is built and again
     * right before the retry starts.
     */
    private val itemizationUseCase = ItemizedRetryPlanner(workerTypeRegistry)
    private val builderUseCases = ArtifactPromotionService()

    /** Project-data panel wiring, or null when no [appSettings] was injected. */
    private val projectDbPanel: ProjectDbPanel? = appSettings?.let {
        // Like the run-history lambda, the file provider reads uiState lazily: the open project's
        // datastore.db, or null when no project is open or the project has no folder path.
        ProjectDbPanel(
            scope = viewModelScope,
            repository = it,
            fileProvider = { uiState.value.currentProject?.folderPath?.let { path -> File(path, "datastore.db") } },
            evidenceLookup = ::findRunFolder
        )
    }

    // Falls back to an empty, never-updated state when there is no project-data panel.
    val screenState: StateFlow<ProjectDataState> = projectDbPanel?.state ?: MutableStateFlow(ProjectDataState())

    /** The one state of the workflow manager; [summaryState] is its read-only view. */
    internal val uiState = MutableStateFlow(BuilderUiState())

    /** The project files panel. */
    private val fileTreeController = ProjectFilesViewModel(viewModelScope, { uiState.value.currentProject }, dispatcher)

    /**
     * Backs the per-tag entry counts read by logTagColor and the log clearing in refreshRun; it
     * reads the same log store as the live log panel.
     */
    private val logRepository: LogRepository = LogPanelModel(
        scope = viewModelScope,
        logStore = eventLogger,
        workerSource = workerTypeRegistry
    )



    /**
     * Set from the project's database lease when that lease is adopted, and cleared on close or on
     * a failed open that was not superseded; every edit that needs one returns early while it is
     * null.
     */
    private var workflowRepository: WorkflowRepository? = null
    private var workflowTemplateRepository: WorkflowTemplateRepository? = null
    private var workerTemplateRepository: WorkerTemplateRepository? = null

    private val stateMutex = Mutex()

    /**
     * Encodes worker configs and workflow templates and decodes saved worker template configs;
     * encodeDefaults writes default-valued fields too, so a stored template carries every field,
     * and prettyPrint keeps the stored JSON readable.
     */
    private val jsonConfig = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Decodes stored workflow templates; ignoreUnknownKeys skips fields this version does not
     * know, and coerceInputValues turns nulls for non-null fields and unknown enum values into the
     * declared defaults instead of failing the decode.
     */
    private val jsonLenient = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    private var currentProjectId: String? = null
    private var databaseLease: ProjectDatabaseLease? = null
    /**
     * Bumped only by closeProject; refreshRuns and runLogsLoader capture it before their
     * background reads and drop the result when it has moved by the time they finish.
     */
    private var projectGeneration: Long = 0L
    private var projectLoadJob: Job? = null
    private var workflowWatchJob: Job? = null
    private var runWatchJob: Job? = null
    private var taskPollingJob: Job? = null
    private var automationJob: Job? = null
    private var logTailJob: Job? = null

    private val activeJobs = ConcurrentHashMap<String, Job>()

    /**
     * Cleared when a project's lease is adopted, and the entry of a deleted workflow is removed.
     */
    private val runStates = ConcurrentHashMap<String, WorkflowExecutionState>()

    private val entryLock = Any()

    /**
     * The workspace handler is registered during construction, so an agent's open-project request
     * through the gate reaches this view model as soon as it exists. The open runs in
     * viewModelScope, not the caller's scope, so a cancelled caller only abandons the await.
     */
    private var agentControlRegistration: AutoCloseable? = agentControl?.register(
        object : ProjectWorkspaceGate.Handler {
            // The agent's request waits on a coroutine of viewModelScope; its result is the Result
            // of openProjectForAgent, so a superseded or failed open comes back to the agent as a
            // failure.
            override suspend fun openProject(project: Project): Result<Unit> =
                viewModelScope.async { openProjectForAgent(project) }.await()

            override suspend fun openProjectByName(name: String): Result<Unit> {
                // Matches saved project names case-insensitively and takes the first match; with
                // no taskTracker the lookup yields null and fails with the same message as an
                // unknown name.
                val project = taskTracker?.observeProjects()?.first()?.firstOrNull { it.name.equals(name, ignoreCase = true) }
                    ?: return Result.failure(AgentStateException("No saved project is named \"$name\"."))
                return viewModelScope.async { openProjectForAgent(project) }.await()
            }
        }
    )

    private var agentControlJob: Job? = null

    /**
     * Starts the four long-lived collectors; the coordinator collectors call applyWorkflowRuns,
     * which returns early until a project is open, so snapshots that arrive before that change
     * nothing.
     */
    init {
        launchMcpTaskPolling()
        launchWorkflowCollectors()
        startMutationListener()
        launchFileTreeCollector()
    }

    /** The project files panel's tree and expansion, carried into [uiState]. */
    private fun launchFileTreeCollector() {
        // Runs for the view model's whole life; only the tree, the expanded paths and the
        // refreshing flag are copied onto uiState at each emission.
        viewModelScope.launch {
            fileTreeController.state.collect { files ->
                uiState.update { it.copy(fileTree = files.fileTree, expandedPaths = files.expandedPaths, isRefreshing = files.isRefreshing) }
            }
        }
    }

    /**
     * Per-workflow zoom and camera objects, created lazily by getViewport or changeCanvasZoom and
     * cleared on each project open, so a reopened project starts from its saved placement.
     */
    private val viewports = ConcurrentHashMap<String, CanvasViewport>()
    /**
     * Camera center per workflow waiting to be saved; scheduleSave persists it, and template and
     * package imports use it as the point to place new items around. Cleared on project open and
     * close.
     */
    private val canvasPositions = ConcurrentHashMap<String, CanvasPosition>()
    /**
     * Holds the pending debounced camera save per workflow id; scheduleSave replaces and cancels
     * it, and deleteWorkflow cancels the one of the deleted workflow.
     */
    private val runJobs = ConcurrentHashMap<String, Job>()
    /**
     * Last time, in epoch milliseconds, a zoom analytics event was sent per workflow; read and
     * written only by shouldLogZoomChange.
     */
    private val lastZoomLogTimes = mutableMapOf<String, Long>()

    /**
     * Finds the folder of run [runId] under the open project's workflow folders. A folder counts
     * when its manifest belongs to [workflowId] or when no manifest can be read from it.
     */
    private fun findRunFolder(workflowId: String, runId: String): ProjectRunEvidence? {
        // Without an open project there is no folder to search, so no evidence is returned.
        val folderPath = uiState.value.currentProject?.folderPath ?: return null
        val projectFolder = File(folderPath)
        // The run id becomes a path segment, so reject anything that could leave the folder.
        if (runId.isBlank() || runId.contains('/') || runId.contains('\\') || runId == "..") {
            return null
        }
        // A missing workflows folder or a listing that cannot be read, which listFiles reports as
        // null, both mean no evidence.
        val workflowsFolder = File(projectFolder, "workflows").takeIf { it.isDirectory } ?: return null
        val workflowFolders = workflowsFolder.listFiles() ?: return null
        // Looks for a folder named runId inside each workflow folder and returns the first that
        // qualifies; e.g. workflows/a/run_3 whose manifest names another workflow is skipped,
        // while workflows/b/run_3 with no readable manifest is returned with a null workflow name.
        return workflowFolders
            .filter { it.isDirectory }
            .map { File(it, runId) }
            .filter { it.isDirectory }
            .firstNotNullOfOrNull { runFolder ->
                val manifest = addFileUseCase.readManifest(runFolder).getOrNull()
                when {
                    manifest == null -> ProjectRunEvidence(runFolder, null)
                    manifest.workflowId == workflowId -> ProjectRunEvidence(runFolder, manifest.workflowName)
                    else -> null
                }
            }
    }

    /**
     * Analytics buckets of the selected workflow; empty with no selection or when the selected id
     * has no tab.
     */
    private fun buildRunInputs(): Map<String, Any?> {
        val wfId = uiState.value.selectedWorkflowId ?: return emptyMap()
        val workflow = uiState.value.workflowTabs[wfId]?.workflow
        return workflow?.let { AnalyticsBuckets.forWorkflow(it) } ?: emptyMap()
    }

    /**
     * The same buckets with the given id passed as a second argument, plus the selected workflow
     * id; the id entry is added even when the tab is missing and the buckets are empty.
     */
    private fun getRunInputsForId(runId: String): Map<String, Any?> {
        val wfId = uiState.value.selectedWorkflowId ?: return emptyMap()
        val workflow = uiState.value.workflowTabs[wfId]?.workflow
        val core = workflow?.let { AnalyticsBuckets.forWorkflow(it, runId) } ?: emptyMap()
        return core + mapOf(AnalyticsKey.WORKFLOW_ID.entry(wfId))
    }

    /**
     * Each signal emission queues a history refresh of every open tab; refreshWorkflow merges
     * repeated requests, so a burst of signals does not start parallel refreshes for one workflow.
     */
    private fun startMutationListener() {
        val signal = mutationSignal ?: return
        viewModelScope.launch {
            signal.flow.collect {
                refreshAllWorkflows()
            }
        }
    }

    /** Opens [project] in a coroutine on the view model scope. */
    fun loadProject(project: Project) {
        // The Result of openProject is not returned; failures are only logged and reported inside
        // openProjectDatabase.
        viewModelScope.launch { openProject(project) }
    }

    /** Makes [project] the current one and opens it, as asked through the workspace gate. */
    private suspend fun openProjectForAgent(project: Project): Result<Unit> {
        // Marks the project as opened in the tracker before the database open, so this runs even
        // when the open then fails or is superseded.
        taskTracker?.openProject(project.id)
        // The workflow and template collectors start only when the lease was adopted; a failed or
        // superseded open returns its failure to the gate without starting them.
        return openProjectDatabase(project).onSuccess {
            loadWorkflows()
            loadWorkerTemplates()
            loadWorkflowTemplates()
        }
    }

    /** Opens the project's database, then follows its workflows and templates. */
    private suspend fun openProject(project: Project) {
        // Same sequence as openProjectForAgent but without the tracker call and with the Result
        // dropped.
        openProjectDatabase(project).onSuccess {
            loadWorkflows()
            loadWorkerTemplates()
            loadWorkflowTemplates()
        }
    }
    /**
     * Same source as screenState; chooseProjectDbTableExport reads the selected table from it.
     */
    private val projectDbState: StateFlow<ProjectDataState> =
        projectDbPanel?.state ?: MutableStateFlow(ProjectDataState())

    /**
     * Folder of the project being opened or open; it is set before the lease is acquired and
     * cleared by closeProject, and a second open of the same folder returns success at once.
     */
    private var activeFolderPath: String? = null
    // Bumped on every project switch so that a slower, older open can tell it was superseded.
    private var openGeneration: Long = 0L

    private var openJob: Job? = null
    private var folderWatchJob: Job? = null
    private var saveJob: Job? = null
    private var triggerSyncJob: Job? = null
    private var approvalSyncJob: Job? = null

    /**
     * Cancelled and cleared on every project open.
     */
    private val debounceJobs = ConcurrentHashMap<String, Job>()

    private suspend fun openProjectDatabase(project: Project): Result<Unit> {
        // Same folder as the active one: nothing is reopened, the caller still gets success and
        // runs its loads again.
        if (activeFolderPath == project.folderPath) {
            return Result.success(Unit)
        }
        // The generation captured here is compared after the suspending acquire and again in the
        // failure path, so only the newest open may adopt a lease or clear state.
        openGeneration += 1
        val generation = openGeneration
        // The previous lease is closed and the previous folder's project-data database released
        // before any state of the new project is set.
        databaseLease?.close()
        releaseProjectDb(activeFolderPath)
        analytics.track(
            AnalyticsEvent.PROJECT_OPENED,
            mapOf(
                AnalyticsKey.PROJECT_ID.of(project.id),
                AnalyticsKey.PROJECT_NAME.of(project.name),
            ),
        )
        // Canvas memory and debounce jobs of the previous project are dropped, so its camera
        // centers and zooms cannot be saved into the new project's workflows.
        activeFolderPath = project.folderPath
        viewports.clear()
        canvasPositions.clear()
        debounceJobs.values.forEach { it.cancel() }
        debounceJobs.clear()
        // Tabs are emptied and loading shown at once, so the previous project's workflows leave
        // the screen while the new lease is acquired.
        uiState.update {
            it.copy(
                currentProject = project,
                workflowTabs = emptyMap(),
                selectedWorkflowId = null,
                workflowsLoading = true,
            )
        }

        return try {
            val databasePath = project.databasePath
            logger.info { "Opening project database for ${project.name} at $databasePath" }
            // Acquiring runs on the IO dispatcher; this suspension is where a newer open or a
            // close can overtake this one.
            val lease = withContext(Dispatchers.IO) { databaseManager.acquire(project) }
            // Only adopt the lease if no newer project change happened while it was being acquired.
            if (openGeneration == generation && uiState.value.currentProject?.id == project.id) {
                // A lease already stored here is closed before being replaced, so at most one
                // lease stays held.
                databaseLease?.close()
                databaseLease = lease
                workflowRepository = lease.workflowRepository
                workerTemplateRepository = lease.workerTemplateRepository
                workflowTemplateRepository = lease.workflowTemplateRepository
                // The registry receives the new repositories together with the project id.
                preferencesStore.updateRepositories(
                    workflowRepository,
                    workerTemplateRepository,
                    workflowTemplateRepository,
                    project.id,
                )
                // Only unfinished runs of this project are passed on.
                val activeRuns =
                    workflowStore2.currentSnapshots()
                        .filter { !it.status.isFinished && it.request.projectId == project.id }
                withContext(Dispatchers.IO) {
                    // The sets drop duplicate requests and keep first-seen order, and runs
                    // without a run folder yet are skipped.
                    addFileUseCase.recoverInterruptedRuns(
                        File(project.folderPath),
                        activeRuns.mapTo(LinkedHashSet()) { it.request.runRequestId },
                        activeRuns.mapNotNullTo(LinkedHashSet()) { it.runPath },
                    )
                }

                logger.info { "Project database ready" }
                // Run states of the previous project are dropped before the coordinator's current
                // snapshots are applied to whatever tabs exist at this point.
                runStates.clear()
                applyWorkflowRuns(workflowStore2.currentSnapshots())
                refreshProjectDb()
                // Watches the new project's workflows folder; each change reloads the workflow
                // list.
                restartFolderWatch()
                // The project files panel lists the new folder and follows its changes.
                fileTreeController.reload()
                fileTreeController.saveProject()
                // Schedules a camera save only when a workflow is already selected again at this
                // point; the tab reset above set the selection to null.
                uiState.value.selectedWorkflowId?.let(::scheduleSave)
                // Retries the registry sync of this project's automation schedules in the
                // background.
                startTriggerSync()
                Result.success(Unit)
            } else {
                lease.close()
                Result.failure(AgentStateException("Project opening was superseded by another project change."))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure is logged, tracked and captured with the same properties, then
            // returned to the caller.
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
            // The registry and repositories are cleared and loading ended only if no newer open
            // has started, so a failed older open cannot wipe a newer project's state.
            if (openGeneration == generation) {
                databaseLease = null
                workflowRepository = null
                workerTemplateRepository = null
                workflowTemplateRepository = null
                preferencesStore.updateRepositories(null)
                uiState.update { it.copy(workflowsLoading = false) }
            }
            Result.failure(e)
        }
    }

    fun refreshProjectDb() {
        projectDbPanel?.load()
    }

    /**
     * These panel methods return null when there is no project-data panel, so callers can tell the
     * call did nothing; each one only forwards to the panel.
     */
    fun selectProjectDbTable(table: String): Unit? = projectDbPanel?.selectTable(table)

    fun updateProjectDbQuery(query: PanelMode): Unit? = projectDbPanel?.setMode(query)

    fun previousProjectDbPage(): Unit? = projectDbPanel?.runSecondary()

    fun nextProjectDbPage(): Unit? = projectDbPanel?.runPrimary()

    fun reloadProjectDbTable(): Unit? = projectDbPanel?.load()

    /**
     * Opening the panel reloads it; closing does nothing and returns Unit even when there is no
     * panel.
     */
    fun setProjectDbPanelOpen(open: Boolean): Unit? = if (open) projectDbPanel?.load() else Unit

    fun refreshProjectDbTables(): Unit? = projectDbPanel?.load()

    fun exportProjectDbTable(file: File): Unit? = projectDbPanel?.exportRows(file)

    fun backupProjectDb(file: File): Unit? = projectDbPanel?.backupDatabase(file)

    /**
     * Needs both a selected table and an open project folder; the dialog opens in the project
     * folder with a suggested name of the form <table>-yyyyMMdd-HHmmss.csv.
     */
    fun chooseProjectDbTableExport() {
        val table = projectDbState.value.selectedTable ?: return
        val folderPath = uiState.value.currentProject?.folderPath ?: return
        val folder = File(folderPath)
        val chooser =
            JFileChooser(folder).apply {
                dialogTitle = "Export Project DB table '$table' to CSV"
                selectedFile = File(folder, "$table-${fileTimestamp()}.csv")
                fileSelectionMode = JFileChooser.FILES_ONLY
            }
        // The save dialog is modal, so this method returns only after the user closes it; anything
        // but approval exports nothing.
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
            return
        }
        val file = chooser.selectedFile ?: return
        exportProjectDbTable(file)
    }

    /**
     * The project name is made file-safe by replacing each character outside letters, digits, dot,
     * underscore and hyphen with a hyphen, e.g. "My Project!" gives "My-Project-"; without a
     * project the base name is "project". The backup dialog opens in the user's home folder, not
     * the project folder.
     */
    fun chooseProjectDbBackup() {
        val baseName =
            uiState.value.currentProject?.name?.let { Regex("[^a-zA-Z0-9._-]").replace(it, "-") } ?: "project"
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
     * Local time in the yyyyMMdd-HHmmss pattern; two calls within the same second give the same
     * text, so suggested names can repeat.
     */
    private fun fileTimestamp(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))

    fun setProjectDbFilter(filter: String): Unit? = projectDbPanel?.setFilter(filter)

    fun closeProjectDbCell(): Unit? = projectDbPanel?.closeCell()

    /**
     * Any open cell is closed before the new one is opened; offset is passed to the panel
     * unchanged.
     */
    fun openProjectDbCell(table: String, column: String, rowId: Long, offset: Long) {
        projectDbPanel?.closeCell()
        projectDbPanel?.openCell(table, column, rowId, offset)
    }
    private var openProjectPath: String? = null
    private var projectLease: ProjectDatabaseLease? = null
    private var workflowLoadJob: Job? = null
    private var workerTemplatesJob: Job? = null
    private var workflowTemplatesJob: Job? = null
    private var recordJob: Job? = null
    private var artifactJob: Job? = null

    /**
     * One history refresh job per workflow id; each job removes itself on completion, and only
     * while it is still the stored job, so a newer job for the same id stays.
     */
    private val workerJobs = ConcurrentHashMap<String, Job>()
    /**
     * The pending history refresh request per workflow; read and written only under
     * refreshWorkerLock, together with workerJobs, so a request either merges into a pending one
     * or is taken by a running or new job.
     */
    private val pendingWorkflows = ConcurrentHashMap<String, HistoryRefreshRequest>()
    private val refreshWorkerLock = Any()
    fun refreshProjectDbPanel(): Unit? = projectDbPanel?.load()

    fun selectProjectDbPanelItem(key: String?): Unit? = projectDbPanel?.setFilter(key)

    /**
     * A snapshot of the panel's state at the time of the call, not a flow.
     */
    fun projectDbPanelState(): ProjectDataState? = projectDbPanel?.state?.value

    fun countProjectDataRows(): Unit? = projectDbPanel?.refreshRowCount()

    fun dismissProjectDataMessage(): Unit? = projectDbPanel?.dismissMessage()

    fun dismissProjectDataResetPreview(): Unit? = projectDbPanel?.dismissResetPreview()

    fun previewProjectDataOwnerReset(owner: String): Unit? = projectDbPanel?.repairProject(owner)

    fun runProjectDataIntegrityCheck(): Unit? = projectDbPanel?.checkIntegrity()

    fun selectProjectDataTab(tab: ProjectDataTableTab): Unit? = updateProjectDbQuery(tab)

    fun setShowProjectDataMetadata(show: Boolean): Unit? = projectDbPanel?.setShowPlatformTables(show)

    /** The selected table's owner, when it can be reset, with the store's current revisions. */
    fun projectDataResetTarget(): PanelSummary? = projectDbPanel?.resetTarget()

    /**
     * Applies the owner reset that is previewed now. [confirmation] must repeat the owner's name,
     * and the store's revisions must still be the ones the preview showed.
     */
    fun applyProjectDataOwnerReset(confirmation: String) {
        // Without a panel or without a previewed reset nothing happens.
        val panel = projectDbPanel ?: return
        val preview = panel.state.value.resetPreview ?: return
        // The preview is dismissed first, then the reset is asked for with the owner and the data
        // and schema revisions the preview captured, not the store's current ones.
        panel.dismissResetPreview()
        panel.resetSchema(preview.owner, confirmation, preview.dataRevision, preview.schemaRevision)
    }

    /**
     * Restarts the folder watcher to match the currently active project folder.
     *
     * No-op if there is no project database store; the previous watcher is stopped even when the
     * project has no folder.
     */
    private fun restartFolderWatch() {
        // Without a project-data store no watcher is started or stopped at all; with one, the old
        // watcher is cancelled before the folder check.
        val store = appSettings ?: return
        folderWatchJob?.cancel()
        val folderPath = uiState.value.currentProject?.folderPath ?: return
        folderWatchJob = viewModelScope.launch {
            // Each batch of changes reruns loadWorkflows, which cancels and replaces its previous
            // collection.
            watchFolder(File(folderPath, "workflows")).collect { loadWorkflows() }
        }
    }

    /** Emits once for every batch of entries created, changed or deleted directly in [folder]. */
    private fun watchFolder(folder: File): Flow<Unit> = callbackFlow {
        // The folder is created if missing, since registering a watch on a path that does not
        // exist fails.
        folder.mkdirs()
        val watcher = FileSystems.getDefault().newWatchService()
        folder.toPath().register(
            watcher,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY,
            StandardWatchEventKinds.ENTRY_DELETE,
        )
        // take blocks the thread, so polling runs on the IO dispatcher in a child coroutine of the
        // flow.
        val poller = launch(Dispatchers.IO) {
            while (true) {
                // take throws once the watch service is closed, and runCatching turns that into
                // null, which ends the loop.
                val key = runCatching { watcher.take() }.getOrNull() ?: break
                // The events are drained and discarded; only the fact that something changed is
                // sent, so many file events under one key become a single emission.
                key.pollEvents()
                // trySend drops the signal instead of suspending when the channel cannot take it,
                // so a slow collector does not block the poller.
                trySend(Unit)
                // reset returns false when the key is no longer valid, for instance after the
                // folder was deleted, and watching ends.
                if (!key.reset()) break
            }
        }
        // When the collector stops, the poller is cancelled and the service closed; closing makes
        // a blocked take throw, so the blocked thread is released too.
        awaitClose {
            poller.cancel()
            watcher.close()
        }
    }

    /**
     * Retries the device registration of every automation schedule of the open project whose
     * registration has not synced yet.
     */
    private fun startTriggerSync() {
        val scheduler = automation ?: return
        // Needs the adopted lease, so it does nothing before openProjectDatabase has stored one.
        val lease = databaseLease ?: return
        val project = uiState.value.currentProject ?: return
        // A sync still running from an earlier call is cancelled before a new one starts on the
        // injected dispatcher.
        triggerSyncJob?.cancel()
        triggerSyncJob = viewModelScope.launch(dispatcher) {
            // Each schedule is synced on its own: one that fails is logged with its id and the
            // rest are still tried.
            AutomationScheduleStore(lease).listAllSchedules()
                .filter { it.registrySyncState != SyncState.SYNCED || it.pendingRegistryOperationId != null }
                .forEach { schedule ->
                    runCatching { scheduler.upsertRecord(lease, project.name, schedule) }
                        .onFailure { logger.warn(it) { "Could not sync the registration of schedule ${schedule.id}" } }
                }
        }
    }

    fun closeProject() {
        // Bumping the generation makes in-flight history refreshes and run-log loads discard their
        // results.
        projectGeneration += 1L
        // Drops queued history requests and cancels the running refresh jobs under the refresh
        // lock.
        cancelRefreshJobs()
        folderWatchJob?.cancel()
        fileTreeController.exportProject()
        // Must run before activeFolderPath is cleared; with a null path nothing is released.
        releaseProjectDb(activeFolderPath)
        analytics.track(
            AnalyticsEvent.PROJECT_CLOSED,
            mapOf(
                AnalyticsKey.PROJECT_ID.withValue(uiState.value.currentProject?.id),
                AnalyticsKey.PROJECT_NAME.withValue(uiState.value.currentProject?.name),
            ),
        )
        activeFolderPath = null
        // The lease is closed after the analytics event read the project, and before the
        // repositories are cleared.
        databaseLease?.close()
        databaseLease = null
        preferencesStore.updateRepositories(null)
        canvasPositions.clear()
        workflowRepository = null
        workerTemplateRepository = null
        workflowTemplateRepository = null
        // Template collectors are cancelled so the closed project's templates stop arriving; the
        // state lists are emptied below.
        workerTemplatesJob?.cancel()
        workflowTemplatesJob?.cancel()
        viewModelScope.launch {
            // The closed project's workflow list is no longer followed.
            workflowLoadJob?.cancelAndJoin()
        }
        uiState.update {
            it.copy(
                currentProject = null,
                workflowTabs = emptyMap(),
                selectedWorkflowId = null,
                workflowsLoading = false,
                templates = emptyList(),
                workflowTemplates = emptyList(),
            )
        }
    }

    private fun releaseProjectDb(path: String?) {
        val store = appSettings ?: return
        if (path == null) return
        // The path is captured now, while it still refers to the open project; the lookup and the
        // release run later.
        viewModelScope.launch {
            // A folder with no known database means nothing is released.
            val handle = store.databaseFor(File(path)) ?: return@launch
            CloseDbLambda(store, handle, this@WorkflowManagerViewModel, File(path).name).invoke(this)
        }
    }

    private fun loadWorkflows() {
        // Without a repository loading is ended, so the list does not stay in its loading state.
        val repository = workflowRepository ?: run {
            logger.warn { "Workflow repository is not available" }
            uiState.update { it.copy(workflowsLoading = false) }
            return
        }
        // At most one collection runs; a new call cancels the previous one before starting.
        workflowLoadJob?.cancel()
        workflowLoadJob = viewModelScope.launch {
            repository.observeWorkflows().collect { workflows ->
                // Installed versions load on demand, so the canvas finds the workers' types and ports.
                loadWorkflowPlugins(workflows)
                // A workflow that gets its tab here has its run history loaded once.
                val known = uiState.value.workflowTabs.keys
                // Tabs are rebuilt from the emitted list: an existing tab keeps its run history,
                // selections and worker states and gets the new workflow in both workflow and
                // executableWorkflow; a new workflow gets a fresh tab; a workflow missing from the
                // list loses its tab.
                uiState.update { state ->
                    val tabs = workflows.associate { w ->
                        w.id to (state.workflowTabs[w.id]?.copy(workflow = w, executableWorkflow = w) ?: WorkflowTabState(w.id, w, w))
                    }
                    state.copy(
                        workflowTabs = tabs,
                        // A selection that names no loaded workflow moves to the first one, so the
                        // shown tab is the one the actions work on.
                        selectedWorkflowId = state.selectedWorkflowId?.takeIf { it in tabs } ?: tabs.keys.firstOrNull(),
                        workflowsLoading = false,
                    )
                }
                // Uses the keys read before the update, so each workflow seen for the first time
                // gets exactly one refresh from this collector.
                workflows.filter { it.id !in known }.forEach { refreshWorkflow(it.id) }
            }
        }
    }

    /** Puts workflows that have a state entry first, in the entry order, followed by the rest. */
    private fun orderByWorkflowStates(
        workflows: List<Workflow>,
        states: Map<String, WorkflowTabState>,
    ): List<Workflow> {
        // e.g. workflows [a, b, c] with state keys [c, x, a] give [c, a, b]: x names no workflow
        // and is dropped, and b follows in its original order.
        if (states.isEmpty()) return workflows
        val byId = workflows.associateBy { it.id }
        val ordered = states.keys.toSet()
        return states.keys.mapNotNull { byId[it] } + workflows.filter { it.id !in ordered }
    }

    /**
     * Reconciles a workflow's open node editor with a freshly loaded [workflow]. Returns the selection
     * and the editor state to keep; either may be dropped.
     */
    private fun reconcileEditor(
        state: WorkflowTabState,
        workflow: Workflow,
    ): Pair<FocusedNode?, DetailDraft?> {
        // With no open editor the selection is returned unchanged and the editor stays null.
        val editor = state.detailDraft ?: return state.focusedNode to null
        val revisionKey = revisionKeyOf(workflow)
        val targetExists = when (val target = editor.node) {
            is SelectionTarget.Worker -> workflow.workers.any { it.id == target.workerId }
            is SelectionTarget.Control -> workflow.controls.any { it.id == target.controlId }
        }
        if (!targetExists) {
            // The edited node is gone; unsaved edits stay visible and are marked as orphaned.
            return if (editor.dirty) {
                null to editor.copy(externalWorkflowRevision = revisionKey, orphaned = true)
            } else {
                null to null
            }
        }
        // Same revision as the editor's base: nothing changed underneath it, so both are kept as
        // they are.
        if (revisionKey == editor.baseWorkflowRevision) {
            return state.focusedNode to editor
        }
        // Dirty edits are kept and the new revision is recorded as external, with the base left as
        // it was, so the conflict stays visible until the user reloads or rebases.
        return if (editor.dirty) {
            state.focusedNode to editor.copy(externalWorkflowRevision = revisionKey)
        } else {
            // A clean editor follows the new revision: for a selected Route the draft is reloaded
            // from the workflow and its preview dropped; for a worker the route draft becomes
            // null.
            val control = editor.node as? SelectionTarget.Control
            val route = control?.let { selected ->
                workflow.controls.firstOrNull { it.id == selected.controlId } as? WorkflowControl.Route
            }
            state.focusedNode to editor.copy(
                baseWorkflowRevision = revisionKey,
                routeDraft = route,
                routePreview = null,
                externalWorkflowRevision = null,
            )
        }
    }

    /**
     * Like loadWorkflows, a new call cancels the previous collection; a missing repository only
     * logs a warning and leaves the template list as it was.
     */
    private fun loadWorkerTemplates() {
        val repository = workerTemplateRepository ?: run {
            logger.warn { "Worker template repository is not available" }
            return
        }
        workerTemplatesJob?.cancel()
        workerTemplatesJob = viewModelScope.launch {
            repository.observeTemplates().collect { templates ->
                uiState.update { it.copy(templates = templates) }
            }
        }
    }

    private fun loadWorkflowTemplates() {
        val repository = workflowTemplateRepository ?: run {
            logger.warn { "Workflow template repository is not available" }
            return
        }
        workflowTemplatesJob?.cancel()
        workflowTemplatesJob = viewModelScope.launch {
            repository.observeTemplates().collect { templates ->
                uiState.update { it.copy(workflowTemplates = templates) }
            }
        }
    }

    private fun pinnedArtifactsFor(workflowId: String): List<PinnedArtifact> =
        workflowRepository?.findPinnedArtifacts(workflowId) ?: emptyList()

    private fun refreshSelectedWorkflow(force: Boolean = false) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        refreshWorkflow(workflowId, force)
    }

    /**
     * Queues a refresh of [workflowId]. Requests are merged into the pending entry, so a running
     * refresh job picks them up instead of a second job being started.
     */
    private fun refreshWorkflow(workflowId: String, force: Boolean = false) {
        // A workflow without a tab is ignored, so run events for workflows of other projects or
        // deleted ones queue nothing.
        val state = uiState.value.workflowTabs[workflowId] ?: return
        synchronized(refreshWorkerLock) {
            val pending = pendingWorkflows[workflowId]
            // Merging keeps the larger history limit and ORs the select-latest flag; e.g. a tab
            // limit of 50 with a pending limit of 100 stays at 100, and a pending forced request
            // stays forced.
            pendingWorkflows[workflowId] = HistoryRefreshRequest(
                maxOf(state.runHistoryLoadedLimit, pending?.loadedLimit() ?: 0),
                force || pending?.selectLatestCanvasRun() == true,
            )
            // A job starts only when none is active; an active job loops in refreshRuns and takes
            // the merged request on its next turn.
            if (workerJobs[workflowId]?.isActive != true) {
                // The job is created lazily, so it is stored in workerJobs and its completion hook
                // set before it can run and finish.
                val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
                    refreshRuns(workflowId)
                }
                workerJobs[workflowId] = job
                // remove(key, job) deletes only this exact job, leaving a newer job for the same
                // workflow in place.
                job.invokeOnCompletion { workerJobs.remove(workflowId, job) }
                job.start()
            }
        }
        // The loading flag is set outside the lock; a refresh pass clears it when it applies a
        // snapshot or fails.
        updateEntry(workflowId) { it.copy(runHistoryLoading = true) }
    }

    /**
     * Asks for 50 more summaries than the tab has loaded, keeping a larger pending limit; e.g.
     * with 50 loaded and nothing pending the next refresh reads up to 100. A pending select-latest
     * flag is kept, never forced on.
     */
    fun loadMoreForSelectedWorkflow() {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val state = uiState.value.workflowTabs[workflowId] ?: return
        synchronized(refreshWorkerLock) {
            val pending = pendingWorkflows[workflowId]
            pendingWorkflows[workflowId] = HistoryRefreshRequest(
                maxOf(state.runHistoryLoadedLimit + 50, pending?.loadedLimit() ?: 0),
                pending?.selectLatestCanvasRun() ?: false,
            )
            if (workerJobs[workflowId]?.isActive != true) {
                startRefreshJob(workflowId)
            }
        }
        updateEntry(workflowId) { it.copy(runHistoryLoading = true) }
    }

    /**
     * Same lazy start as in refreshWorkflow; the only caller holds refreshWorkerLock while calling
     * it.
     */
    private fun startRefreshJob(workflowId: String) {
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            refreshRuns(workflowId)
        }
        workerJobs[workflowId] = job
        job.invokeOnCompletion { workerJobs.remove(workflowId, job) }
        job.start()
    }

    /**
     * Pending requests are cleared under the same lock the refresh worker uses to take them, so no
     * later turn finds a request from before the call.
     */
    private fun cancelRefreshJobs() {
        synchronized(refreshWorkerLock) {
            pendingWorkflows.clear()
            workerJobs.values.forEach { it.cancel() }
            workerJobs.clear()
        }
    }
    private var activeWorkflowPath: String? = null

    private val stateLock = Mutex()

    private suspend fun refreshRuns(workflowId: String) {
        // keep serving requests for this workflow until none is pending
        while (true) {
            // Removing the request under the lock hands it to this pass; requests arriving
            // meanwhile are taken on the next turn, and the worker ends when none is left.
            val selection = synchronized(refreshWorkerLock) { pendingWorkflows.remove(workflowId) } ?: return
            // Generation and folder are captured here and compared after each background read.
            val refreshGeneration = projectGeneration
            // A missing tab, a closed project or a missing repository ends the worker, and the
            // request taken above is dropped.
            val tab = uiState.value.workflowTabs[workflowId] ?: return
            val activePath = activeFolderPath ?: return
            val activeStore = workflowRepository ?: return

            val result =
                runCatching {
                    // Reading run folders runs on the injected dispatcher, off the caller's
                    // thread.
                    withContext(dispatcher) {
                        buildRunSnapshot(activePath, activeStore, tab, selection)
                    }
                }
            val error = result.exceptionOrNull()
            // A failed pass only ends the loading state and goes on to any next request;
            // cancellation, which runCatching also catches, is rethrown.
            if (error != null) {
                if (error is CancellationException) throw error
                logger.warn(error) { "Failed to refresh runs of workflow $workflowId" }
                updateEntry(workflowId) { markRunRefreshFailed(it) }
                continue
            }
            val snapshot = result.getOrThrow()
            // A snapshot read for a project that was closed, or for another folder, is discarded,
            // and the worker moves on.
            if (refreshGeneration != projectGeneration || activeFolderPath != activePath) continue
            // A canvas run chosen while this pass worked is kept; its own request follows in the next pass.
            updateEntry(workflowId) { current ->
                applyRunSnapshot(snapshot, selection, current).let { applied ->
                    if (current.selectedCanvasRunId == tab.selectedCanvasRunId) applied else applied.copy(selectedCanvasRunId = current.selectedCanvasRunId)
                }
            }

            // finished runs whose size is not known yet
            val unsizedIds =
                snapshot.summaries
                    .filter {
                        it.sizeBytes == null &&
                            it.status !in setOf(WorkflowRunStatus.CREATED, WorkflowRunStatus.RUNNING)
                    }
                    .map { it.runId }
            // Nothing to size: go on to the next request.
            if (unsizedIds.isEmpty()) continue
            // Sizes are read in a second step after the snapshot is applied, so the history shows
            // before the sizes are known.
            val runsDir = WorkflowRunStore2(File(activePath)).workflowDirectory(tab.workflow)
            val sized =
                withContext(dispatcher) {
                    addFileUseCase.loadRunSummaries(runsDir, unsizedIds)
                }
            // Checked again because reading the sizes suspended, and the project may have changed
            // meanwhile.
            if (refreshGeneration != projectGeneration || activeFolderPath != activePath) continue
            val byId = sized.associateBy { it.runId }
            updateEntry(workflowId) { applyRunSizes(byId, it) }
        }
    }

    /**
     * Builds one history page and the manifests to keep for a tab; it reads only from disk and the
     * repository and does not touch uiState.
     */
    private fun buildRunSnapshot(
        workflowPath: String,
        repository: WorkflowRepository,
        tab: WorkflowTabState,
        selection: HistoryRefreshRequest,
    ): WorkflowHistorySnapshot {
        val runsDir = WorkflowRunStore2(File(workflowPath)).workflowDirectory(tab.workflow)
        // The workflow's pinned artifacts, passed to the summary read and also returned as the
        // snapshot's pinned artifacts.
        val manifests = repository.findPinnedArtifacts(tab.workflow.id)
        // Reads up to the request's history limit, together with storage infos, unreadable runs,
        // the total count and whether older runs exist.
        val summaryPage = addFileUseCase.summarizePinnedRuns(runsDir, manifests, selection.loadedLimit())
        val summariesById = summaryPage.summaries.associateBy { it.runId }
        // The last summary of the page is taken as the newest run.
        val newestId = summaryPage.summaries.lastOrNull()?.runId
        // A run counts as visible when it is in this page or its manifest is already cached on the
        // tab.
        val visibleExists = { runId: String ->
            runId in summariesById || tab.runManifests.any { it.runId == runId }
        }
        // Select-latest moves the canvas to the newest run; otherwise the tab's choice is kept
        // only while still visible and becomes null when not.
        val visibleId =
            if (selection.selectLatestCanvasRun()) {
                newestId
            } else {
                tab.selectedCanvasRunId?.takeIf(visibleExists)
            }
        // The run shown in the log viewer is kept on the same visibility rule, but never moved to
        // the newest.
        val forkId = tab.selectedLogRunId?.takeIf(visibleExists)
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
        // A cached manifest is reused while its updatedAt matches the new summary, or when its run
        // is not in this page; otherwise it is read again, and one that cannot be read is left
        // out. Ids sort as strings, so run_10 comes before run_9.
        val cachedById = tab.runManifests.associateBy { it.runId }
        val manifestHistory =
            historyIds.mapNotNull { runId ->
                val summary = summariesById[runId]
                val cached = cachedById[runId]
                (
                    cached?.takeIf { summary == null || it.updatedAt == summary.updatedAt }
                        ?: addFileUseCase.readRunManifestById(runsDir, runId).getOrNull()
                )
            }.sortedBy { it.runId }
        // Logs are read only for the run in the log viewer, and only when its manifest made it
        // into the kept history; otherwise the list is empty.
        val forkArtifacts =
            forkId
                ?.let { selected -> manifestHistory.firstOrNull { it.runId == selected } }
                ?.let { addFileUseCase.readLogs(File(it.runPath)) }
                .orEmpty()
        return WorkflowHistorySnapshot(
            summaryPage.summaries,
            manifestHistory,
            summaryPage.storageInfos,
            summaryPage.unreadableRuns,
            manifests,
            summaryPage.totalRunCount,
            summaryPage.hasOlderRuns,
            visibleId,
            forkId,
            forkArtifacts,
        )
    }
    /** The last refresh failed: loading ends, the history stays as it was. */
    private fun markRunRefreshFailed(tab: WorkflowTabState): WorkflowTabState =
        tab.copy(runHistoryLoading = false)

    /**
     * Replaces the tab's history with the snapshot; historical logs are replaced only while a log
     * run is still selected, otherwise the previous ones stay. runHistoryLoadedLimit records the
     * limit this pass used, so loadMoreForSelectedWorkflow builds on it.
     */
    private fun applyRunSnapshot(
        snapshot: WorkflowHistorySnapshot,
        selection: HistoryRefreshRequest,
        tab: WorkflowTabState,
    ): WorkflowTabState = tab.copy(
        workerStates = endedRunManifest(snapshot, tab)?.let { mergeWorkerStates(tab.workerStates, it) } ?: tab.workerStates,
        runSummaries = snapshot.summaries,
        runManifests = snapshot.manifests,
        runStorageInfos = snapshot.storageInfos,
        unreadableRuns = snapshot.unreadableRuns,
        pinnedArtifacts = snapshot.pinnedArtifacts,
        runHistoryTotalCount = snapshot.totalRunCount,
        runHistoryHasOlder = snapshot.hasOlderRuns,
        runHistoryLoadedLimit = selection.loadedLimit(),
        runHistoryLoading = false,
        selectedCanvasRunId = snapshot.selectedCanvasRunId,
        selectedLogRunId = snapshot.selectedLogRunId,
        historicalRunLogs = if (snapshot.selectedLogRunId != null) snapshot.historicalRunLogs else tab.historicalRunLogs,
    )

    /**
     * The shown run's manifest when this refresh read it again and the run has ended. The worker
     * states an outside run merged came from the cached manifest, which may have been read while
     * an item was still stopping; the ended run's final manifest gives the counts the card and its
     * Retry show. A job of this view model still owns its states.
     */
    private fun endedRunManifest(snapshot: WorkflowHistorySnapshot, tab: WorkflowTabState): WorkflowRunManifest? {
        // While this view model's own run job is active, its callbacks keep the worker states, so
        // nothing is merged from the manifest.
        if (tab.executionJob?.isActive == true) return null
        val cached = tab.runManifests.firstOrNull { it.runId == tab.selectedCanvasRunId } ?: return null
        // Only a manifest for the shown run that differs from the cached copy and has a terminal
        // status counts; an unchanged or still running manifest gives null.
        return snapshot.manifests.firstOrNull { it.runId == cached.runId && it != cached && it.status.isTerminal() }
    }

    /** Puts the newly measured sizes on the tab's run summaries. */
    private fun applyRunSizes(byId: Map<String, WorkflowRunSummary>, tab: WorkflowTabState): WorkflowTabState =
        tab.copy(runSummaries = tab.runSummaries.map { byId[it.runId] ?: it })

    private var historyJob2: Job? = null

    private var job4: Job? = null

    private var activeRun: WorkflowTemplateRepository? = null
    private val lock = Any()

    private var job6: Job? = null

    /**
     * Queues a history refresh for every open tab; tabs without one pending start a job, others
     * merge into their pending request.
     */
    private fun refreshAllWorkflows() {
        uiState.value.workflowTabs.keys.forEach { id -> refreshWorkflow(id) }
    }

    /**
     * Every emission of the agent task list is applied to the tabs; with no task service nothing
     * is collected.
     */
    private fun launchMcpTaskPolling() {
        val service = mcpRunTaskService ?: return
        job4 = viewModelScope.launch {
            service.tasksState.collect { runs -> applyAgentRuns(runs) }
        }
    }

    private fun launchWorkflowCollectors() {
        // Snapshot lists from the coordinator's state flow are applied as they come.
        historyJob2 = viewModelScope.launch {
            workflowStore2.states.collect { runs -> applyWorkflowRuns(runs) }
        }
        job6 = viewModelScope.launch {
            // Every run event refreshes the tabs from the coordinator's current snapshots.
            workflowStore2.events.collect { applyWorkflowRuns(workflowStore2.currentSnapshots()) }
        }
        // The live logs panel shows the log store's entries per workflow.
        viewModelScope.launch { eventLogger.states.collect { logs -> uiState.update { it.copy(logsState = logs) } } }
    }

    /**
     * Shows the coordinator's runs on the tabs of the open project; before a project is open
     * nothing is applied.
     */
    private fun applyWorkflowRuns(list: List<CoordinatedRunSnapshot>) {
        val currentProjectId = uiState.value.currentProject?.id ?: return
        val snapshotsForProject = list.filter { it.request.projectId == currentProjectId }
        // Per workflow an unfinished run wins over finished ones, then the most recently updated;
        // e.g. a finished run updated at 10 and a running one updated at 5 pick the running one.
        val latestRuns = snapshotsForProject
            .groupBy { it.request.workflowId }
            .mapValues { (_, runs) ->
                runs.sortedWith(compareBy<CoordinatedRunSnapshot> { if (it.status.isFinished) 1 else 0 }
                    .thenByDescending { it.updatedAt })
                    .first()
            }
        // Each affected workflow's history is refreshed; refreshWorkflow ignores ids without a
        // tab.
        latestRuns.keys.forEach { workflowId -> refreshWorkflow(workflowId) }
        // compareAndSet retries the whole mapping when another update landed in between, so no
        // concurrent tab change is overwritten.
        do {
            val current = uiState.value
            val updated = current.copy(
                workflowTabs = current.workflowTabs.mapValues { (wfId, existing) ->
                    val snapshot = latestRuns[wfId] ?: return@mapValues existing
                    // A tab whose own execution job is active is left alone, since the job's
                    // callbacks drive it.
                    if (existing.executionJob?.isActive == true) return@mapValues existing

                    val isRunning = !snapshot.status.isFinished
                    // Worker states come from the cached manifest of the snapshot's run when the
                    // tab has one; otherwise they stay as they are.
                    val manifest = snapshot.runId?.let { runId -> existing.runManifests.firstOrNull { it.runId == runId } }
                    val executionState = toExecutionState(snapshot)
                    val updatedWorkers = manifest?.let { mergeWorkerStates(existing.workerStates, it) } ?: existing.workerStates
                    // Failed, blocked, timed-out and hung runs set the error to the message or the
                    // reason code; any other status keeps the previous error.
                    val workflowError = if (snapshot.status in setOf(
                        CoordinatedRunStatus.FAILED,
                        CoordinatedRunStatus.BLOCKED,
                        CoordinatedRunStatus.TIMED_OUT,
                        CoordinatedRunStatus.HUNG
                    )
                    ) snapshot.message ?: snapshot.reasonCode else existing.workflowError
                    // e.g. a SCHEDULE run with status TIMED_OUT gives "Automation timed out".
                    val statusMessage = "${runSourceLabel(snapshot.request.source)} ${snapshot.status.name.lowercase().replace('_', ' ')}"

                    // While the run is unfinished, pinned artifacts are hidden and runRequestId
                    // holds the request; a finished run clears runRequestId and keeps the pinned
                    // artifacts.
                    existing.copy(
                        isRunning = isRunning,
                        workerStates = updatedWorkers,
                        executionState = executionState,
                        workflowError = workflowError,
                        statusMessage = statusMessage,
                        selectedCanvasRunId = snapshot.runId ?: existing.selectedCanvasRunId,
                        pinnedArtifacts = if (isRunning) emptyList() else existing.pinnedArtifacts,
                        runRequestId = if (isRunning) snapshot.request.runRequestId else null
                    )
                }
            )
        } while (!uiState.compareAndSet(current, updated))
    }

    /**
     * Shows the agent task service's runs on the tabs, the same way applyWorkflowRuns does for
     * coordinator runs.
     */
    private fun applyAgentRuns(list: List<IpekMcpRunTaskSummary>) {
        // Every workflow named in the list is refreshed on each emission, whether or not its run
        // changed.
        list.map { it.workflowId }.distinct().forEach { wfId -> refreshWorkflow(wfId) }
        // Grouped by workflow id; a workflow without a tab is skipped when the tabs are mapped
        // below.
        val latestRuns = list.groupBy { it.workflowId }
            .mapValues { (_, runs) ->
                // Active runs sort first, then the highest run number ("run_17" before "run_8")
                runs.sortedWith(compareByDescending<IpekMcpRunTaskSummary> { hasWorkflow(it.status) }
                    .thenByDescending { run -> run.runId?.let { IpekMcpRunDebugService.runNumberOrNull(it) } })
                    .first()
            }
        do {
            val current = uiState.value
            val updated = current.copy(
                workflowTabs = current.workflowTabs.mapValues { (wfId, existing) ->
                    val run = latestRuns[wfId] ?: return@mapValues existing
                    if (existing.executionJob?.isActive == true) return@mapValues existing

                    // Unlike applyWorkflowRuns, runRequestId is not touched here.
                    val isRunning = hasWorkflow(run.status)
                    val manifest = run.runId?.let { runId -> existing.runManifests.firstOrNull { it.runId == runId } }
                    val updatedWorkers = manifest?.let { mergeWorkerStates(existing.workerStates, it) } ?: existing.workerStates
                    val executionState = run.toExecutionState()
                    // Only the status FAILED sets the error; others keep the previous one.
                    val workflowError = if (run.status == "FAILED") run.error else existing.workflowError
                    // e.g. status CANCELLING with message "waiting" gives "Agent cancelling:
                    // waiting".
                    val statusMessage = "Agent ${run.status.lowercase().replace('_', ' ')}: ${run.message}"

                    existing.copy(
                        isRunning = isRunning,
                        workerStates = updatedWorkers,
                        executionState = executionState,
                        workflowError = workflowError,
                        statusMessage = statusMessage,
                        selectedCanvasRunId = run.runId ?: existing.selectedCanvasRunId,
                        pinnedArtifacts = if (isRunning) emptyList() else existing.pinnedArtifacts
                    )
                }
            )
        } while (!uiState.compareAndSet(current, updated))
    }

    /**
     * Only workers already on the tab are updated: manifest entries for other ids are ignored, and
     * workers missing from the manifest keep their state. Status, error, activity and items come
     * from the manifest; the worker's logs and inputs stay.
     */
    private fun mergeWorkerStates(
        workers: Map<String, EditorState>,
        manifest: WorkflowRunManifest
    ): Map<String, EditorState> {
        val workerStateMap = manifest.workerStates.associateBy { it.workerId }
        return workers.mapValues { (id, worker) ->
            val state = workerStateMap[id] ?: return@mapValues worker
            worker.copy(
                status = state.status.toWorkerStatus(),
                error = state.error,
                activity = state.activity,
                items = state.items
            )
        }
    }

    /**
     * Pending, skipped, reused and not-selected workers all show as idle, and blocked ones show as
     * failed.
     */
    private fun WorkerRunStatus.toWorkerStatus(): WorkerStatus = when (this) {
        WorkerRunStatus.PENDING, WorkerRunStatus.SKIPPED, WorkerRunStatus.REUSED, WorkerRunStatus.NOT_SELECTED -> WorkerStatus.IDLE
        WorkerRunStatus.RUNNING -> WorkerStatus.RUNNING
        WorkerRunStatus.SUCCEEDED -> WorkerStatus.COMPLETED
        WorkerRunStatus.PARTIAL_SUCCESS -> WorkerStatus.PARTIAL_SUCCESS
        WorkerRunStatus.FAILED, WorkerRunStatus.BLOCKED -> WorkerStatus.FAILED
        WorkerRunStatus.CANCELLED -> WorkerStatus.CANCELLED
    }

    /**
     * Statuses other than SUCCEEDED, FAILED and CANCELLED count as started when a run id is known,
     * with an empty path when none was given; a cancelled run shows as not started.
     */
    private fun IpekMcpRunTaskSummary.toExecutionState(): WorkflowExecutionState = when (status) {
        "SUCCEEDED" -> WorkflowExecutionState.Completed("success")
        "FAILED" -> WorkflowExecutionState.Failed(error ?: message)
        "CANCELLED" -> WorkflowExecutionState.NotStarted
        else -> {
            val runId = runId
            if (runId != null) WorkflowExecutionState.RunStarted(runId, runPath ?: "") else WorkflowExecutionState.NotStarted
        }
    }

    private var addControlJob: Job? = null

    /**
     * Canvas positions keyed by workflow id, kept in memory only.
     */
    private val hasEntryPlacement = ConcurrentHashMap<String, CanvasPosition>()

    /**
     * The failure text falls back from the message to the reason code to the status name, so it is
     * never null.
     */
    private fun toExecutionState(snapshot: CoordinatedRunSnapshot): WorkflowExecutionState {
        return when (snapshot.status) {
            CoordinatedRunStatus.SUCCEEDED -> WorkflowExecutionState.Completed("success")
            CoordinatedRunStatus.FAILED,
            CoordinatedRunStatus.BLOCKED,
            CoordinatedRunStatus.TIMED_OUT,
            CoordinatedRunStatus.HUNG,
            -> WorkflowExecutionState.Failed(snapshot.message ?: snapshot.reasonCode ?: snapshot.status.name)

            CoordinatedRunStatus.CANCELLED -> WorkflowExecutionState.NotStarted
            else -> snapshot.runId?.let { runId ->
                WorkflowExecutionState.RunStarted(runId, snapshot.runPath.orEmpty())
            } ?: WorkflowExecutionState.NotStarted
        }
    }

    /**
     * Labels that lead the tab status text built in applyWorkflowRuns; agent sources share one
     * label.
     */
    private fun runSourceLabel(source: RunSource): String = when (source) {
        RunSource.MANUAL_UI -> "Workflow run"
        RunSource.DASHBOARD -> "Dashboard run"
        RunSource.ITEM_REDRIVE -> "Item retry"
        RunSource.WORKER_TEST -> "Worker test"
        RunSource.AUTOMATION_RUN_NOW -> "Automation run now"
        RunSource.SCHEDULE -> "Automation"
        RunSource.IPEK_AI,
        RunSource.EXTERNAL_MCP,
        -> "Agent run"
        RunSource.OTHER -> "Workflow run"
    }
    /**
     * Status strings that count as an active agent run; they sort agent runs first and set
     * isRunning.
     */
    private fun hasWorkflow(status: String): Boolean = status in setOf("STARTING", "RUNNING", "CANCELLING")

    /**
     * Launches startWorkerRunJob, which saves instance as a worker template named workerId;
     * nothing happens without a worker template repository.
     */
    fun startWorkerRun(instance: WorkerInstance, workerId: String) {
        val utils = workerTemplateRepository ?: return

        viewModelScope.launch { startWorkerRunJob(this, workerId, instance, utils) }
    }
    /**
     * Adds a worker made from template to the selected workflow; refused with a status message
     * while the tab is running.
     */
    fun runWorkerTemplate(template: WorkerTemplate) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        tab.workflow
        val store = workflowRepository ?: return

        if (tab.isRunning) {
            warnWorkflowRunning()
            return
        }

        viewModelScope.launch { runWorkerTemplateJob(this, workflowId, template, store) }
    }
    /**
     * Deletes the worker template whose id is workflowId, through removeWorkflowJob.
     */
    fun removeWorkflow2(workflowId: String) {
        val utils = workerTemplateRepository ?: return
        viewModelScope.launch { removeWorkflowJob(this, workflowId, utils) }
    }

    /**
     * Saves the selected tab's workflow as a workflow template through startWorkflowRunJob: the
     * parameter workflowId becomes the template name, source its note, reason the id of a template
     * to replace, and timeOut whether local credentials are cleared.
     */
    fun startWorkflowRun(
        workflowId: String,
        source: String,
        timeOut: Boolean,
        reason: String?,
    ) {
        val controlId = uiState.value.selectedWorkflowId ?: return
        val mode = uiState.value.workflowTabs[controlId] ?: return
        val utils = workflowTemplateRepository ?: return
        val folder = uiState.value.currentProject?.folderPath?.let(::File)
        viewModelScope.launch { startWorkflowRunJob(this, mode, folder, timeOut, reason, workflowId, source, utils, controlId) }
    }

    /**
     * Adds the template's workers and links to the selected workflow; refused while the tab runs.
     */
    fun applyWorkflowTemplate(template: WorkflowTemplate) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        val store = workflowRepository ?: return

        if (tab.isRunning) {
            warnWorkflowRunning()
            return
        }

        val folder = uiState.value.currentProject?.folderPath?.let(::File)
        viewModelScope.launch { applyWorkflowTemplateJob(this, store, workflowId, template, folder) }
    }

    /**
     * Deletes the workflow template whose id is workflowId, through cancelWorkflowJob.
     */
    fun cancelWorkflow(workflowId: String) {
        val type = workflowTemplateRepository ?: return

        viewModelScope.launch { cancelWorkflowJob(this, workflowId, type) }
    }

    /** Saves [instance]'s type and configuration as the worker template [templateName]. */
    private suspend fun startWorkerRunJob(
        scope: CoroutineScope,
        templateName: String,
        instance: WorkerInstance,
        templates: WorkerTemplateRepository,
    ) {
        // The config is stored as JSON with every default written out; plugin id, version and
        // schema hash are copied, so a worker made from the template names the same worker
        // version.
        val template = WorkerTemplate(
            templateName = templateName,
            workerTypeId = instance.workerTypeId,
            displayName = instance.displayName,
            configJson = jsonConfig.encodeToString(WorkerConfig.serializer(), instance.config),
            workerPluginId = instance.workerPluginId,
            workerVersion = instance.workerVersion,
            schemaHash = instance.schemaHash,
        )
        // The analytics event is tracked only after the save returned.
        templates.saveTemplate(template)
        analytics.track(
            AnalyticsEvent.TEMPLATE_CREATED,
            mapOf(
                AnalyticsKey.TEMPLATE_ID.withValue(template.id),
                AnalyticsKey.TEMPLATE_SURFACE.withValue("saved_worker_template"),
                AnalyticsKey.WORKER_TYPE_ID.withValue(instance.workerTypeId),
                AnalyticsKey.WORKER_DISPLAY_NAME.withValue(instance.effectiveDisplayName),
            ),
        )
        logger.info { "Saved template: ${template.templateName}" }
    }

    /** Adds a worker made from [template] to the workflow [workflowId]. */
    private suspend fun runWorkerTemplateJob(
        scope: CoroutineScope,
        workflowId: String,
        template: WorkerTemplate,
        store: WorkflowRepository,
    ) {
        try {
            // A versioned worker that is not registered yet has its plugin package loaded first.
            val versionKey = WorkerVersionKey.parseRuntimeId(template.workerTypeId)
            if (versionKey != null && workerTypeRegistry.find(template.workerTypeId) == null) {
                when (val result = pluginManager.loadPackageVersion(versionKey.pluginId, versionKey.versionNumber)) {
                    is WorkerPluginLoadResult.Success,
                    is WorkerPluginLoadResult.AlreadyLoaded -> Unit
                    is WorkerPluginLoadResult.Failure -> {
                        // loadWorkflowPath only sets the selected tab's status message; the worker
                        // is not added.
                        loadWorkflowPath("Failed to load ${versionKey.pluginId} ${versionKey.label}: ${result.message}")
                        return
                    }
                    is WorkerPluginLoadResult.IncompatibleSdk -> {
                        loadWorkflowPath(
                            "Worker ${versionKey.pluginId} ${versionKey.label} requires SDK ${result.requiredSdk}, " +
                                "but this app provides ${result.currentSdk}.",
                        )
                        return
                    }
                }
            }
            // Decoded before the update, so a malformed template changes nothing.
            val config = jsonConfig.decodeFromString(WorkerConfig.serializer(), template.configJson)
            // lateinit because it is assigned inside the update lambda; it is read only after
            // updateWorkflow returned a workflow.
            lateinit var created: WorkerInstance
            // A null result from updateWorkflow ends the job without any message; with a known
            // camera center the new worker is placed near it.
            val updated = store.updateWorkflow(workflowId) { current ->
                created = WorkerInstance(
                    workerTypeId = template.workerTypeId,
                    config = config.copy(
                        outputFolderName = ArtifactPinner.resolveFolderName(
                            template.displayName ?: template.templateName,
                            template.workerTypeId,
                            current.workers,
                        ),
                    ),
                    displayName = template.displayName,
                    workerPluginId = template.workerPluginId,
                    workerVersion = template.workerVersion,
                    schemaHash = template.schemaHash,
                )
                val added = current.copy(workers = current.workers + created)
                centeredWorkerPosition()?.let { added.updateWorkerCanvasPosition(created.id, it) } ?: added
            } ?: return
            // The new worker's state starts idle with one log line naming the template and a
            // description of its inputs.
            val workerState = EditorState(
                created.id,
                WorkerStatus.IDLE,
                listOf("Worker created from template: ${template.templateName}"),
                describeWorkerInputs(created, updated),
            )
            updateEntry(workflowId) { tab ->
                tab.copy(
                    workflow = updated,
                    executableWorkflow = updated,
                    workerStates = tab.workerStates + (created.id to workerState),
                    statusMessage = "Added worker from template: ${template.templateName}",
                )
            }
            analytics.track(
                AnalyticsEvent.TEMPLATE_APPLIED,
                mapOf(
                    AnalyticsKey.TEMPLATE_ID.withValue(template.id),
                    AnalyticsKey.TEMPLATE_SURFACE.withValue("saved_worker_template"),
                ) + AnalyticsBuckets.forWorkflow(updated) + AnalyticsBuckets.forWorker(updated, created.id),
            )
            logger.info { "Added worker from template: ${template.templateName}" }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.error(e) { "Failed to add worker from template" }
            // Any failure, including a template config that does not decode, is logged, tracked,
            // captured and shown as the selected tab's status; cancellation is rethrown first.
            val properties = mapOf(
                AnalyticsKey.SCREEN.withValue("workflow_manager"),
                AnalyticsKey.ERROR_CATEGORY.withValue("template_apply"),
                AnalyticsKey.ERROR_TYPE.withValue(e::class.simpleName),
                AnalyticsKey.ERROR_MESSAGE_SANITIZED.withValue(e.message),
            )
            analytics.track(AnalyticsEvent.ERROR_REPORTED, properties)
            analytics.captureException(e, properties, AnalyticsEvent.ERROR_REPORTED)
            loadWorkflowPath("Failed to add worker from template: ${e.message}")
        }
    }

    /** Deletes the worker template [templateId]. */
    private suspend fun removeWorkflowJob(
        scope: CoroutineScope,
        templateId: String,
        templates: WorkerTemplateRepository,
    ) {
        // The analytics event follows the delete and is not sent if the delete throws.
        templates.deleteTemplate(templateId)
        analytics.track(
            AnalyticsEvent.TEMPLATE_DELETED,
            mapOf(
                AnalyticsKey.TEMPLATE_ID.withValue(templateId),
                AnalyticsKey.TEMPLATE_SURFACE.withValue("saved_worker_template"),
            ),
        )
    }

    /**
     * Saves the tab's workflow as the workflow template [templateName] with the note [note]; an
     * [existingId] replaces that template. [clearCredentials] leaves local credential values out.
     */
    private suspend fun startWorkflowRunJob(
        scope: CoroutineScope,
        tab: WorkflowTabState,
        projectFolder: File?,
        clearCredentials: Boolean,
        existingId: String?,
        templateName: String,
        note: String,
        templates: WorkflowTemplateRepository,
        workflowId: String,
    ) {
        // The export runs on the injected dispatcher with the project folder as its source
        // directory and the package mode for local templates.
        val export = withContext(dispatcher) {
            WorkflowPackageExporter(workerTypeRegistry).exportPackage(
                workflow = tab.workflow,
                packageMode = PackageMode.LOCAL_TEMPLATE,
                sourceDir = projectFolder,
                options = WorkflowExportOptions(clearLocalCredentials = clearCredentials),
            )
        }
        // Any export error stops before the repository is touched; only the first one is shown.
        if (!export.hasNoErrors) {
            loadWorkflowPath("Couldn't save the workflow template: ${export.errors.first()}")
            return
        }
        val portable = export.portable
        // workerCount and connectionCount are taken from the exported portable form, so they count
        // what the export kept.
        val template = WorkflowTemplate(
            // A given id is reused, so the template keeps its identity across saves.
            id = existingId ?: UUID.randomUUID().toString(),
            templateName = templateName,
            description = note,
            workflowJson = jsonConfig.encodeToString(PortableWorkflow.serializer(), portable),
            workerCount = portable.workers.size,
            connectionCount = portable.connections.size,
            requiredWorkersJson = jsonConfig.encodeToString(
                ListSerializer(WorkflowPackageWorkerDependency.serializer()),
                portable.workers.map {
                    // A worker without a version is recorded as version 0 and a missing display
                    // name as an empty string.
                    WorkflowPackageWorkerDependency(
                        pluginId = it.pluginId,
                        version = it.version ?: 0,
                        schemaHash = it.schemaHash,
                        displayName = it.displayName.orEmpty(),
                    )
                },
            ),
        )
        templates.saveTemplate(template)
        analytics.track(
            AnalyticsEvent.TEMPLATE_CREATED,
            AnalyticsBuckets.forWorkflow(tab.workflow) + mapOf(
                AnalyticsKey.TEMPLATE_ID.withValue(template.id),
                AnalyticsKey.TEMPLATE_SURFACE.withValue("workflow_template"),
                AnalyticsKey.WORKER_COUNT.withValue(portable.workers.size),
            ),
        )
        // Only the first warning is shown, in parentheses.
        val warning = export.warnings.firstOrNull()?.let { " ($it)" }.orEmpty()
        // e.g. with warnings [w1, w2] the status reads Saved workflow template "Name" (w1); with
        // none there is no suffix.
        updateEntry(workflowId) { it.copy(statusMessage = "Saved workflow template \"$templateName\"$warning") }
    }

    /** Adds the workers and links of [template] to the workflow [workflowId]. */
    private suspend fun applyWorkflowTemplateJob(
        scope: CoroutineScope,
        store: WorkflowRepository,
        workflowId: String,
        template: WorkflowTemplate,
        projectFolder: File?,
    ) {
        try {
            // A template that does not decode ends the apply with a status message before any
            // plugin is loaded.
            val portable = runCatching {
                jsonLenient.decodeFromString(PortableWorkflow.serializer(), template.workflowJson)
            }.getOrElse { error ->
                loadWorkflowPath("Workflow template is unreadable: ${error.message}")
                return
            }
            for (worker in portable.workers) {
                // Workers with no version are not preloaded; a failed load does not stop the apply.
                val version = worker.version ?: continue
                if (workerTypeRegistry.find(WorkerVersionKey.runtimeId(worker.pluginId, version)) == null) {
                    // Load errors here are swallowed by runCatching; a type already registered is
                    // not loaded again.
                    runCatching { pluginManager.loadPackageVersion(worker.pluginId, version) }
                }
            }
            // The update lambda returns only the workflow, so the import result is carried out here.
            var imported: WorkflowMaterializationResult? = null
            // The import runs inside the repository update against the stored workflow, with the
            // pending camera center, if any, as the placement hint.
            val saved = store.updateWorkflow(workflowId) { workflow ->
                val result = WorkflowImporter().importWorkflow(
                    WorkflowMaterializationRequest(
                        portable = portable,
                        current = workflow,
                        projectRoot = projectFolder,
                        viewportCenter = canvasPositions[workflowId],
                    ),
                )
                imported = result
                result.workflow
            } ?: return
            val result = imported ?: return
            // Only the first import error is shown; analytics and the tab update are skipped.
            if (!result.isSuccessful) {
                loadWorkflowPath(result.errors.first())
                return
            }
            // buildRunInputs reads the selected tab's workflow as it was before the tab update
            // below.
            analytics.track(
                AnalyticsEvent.TEMPLATE_APPLIED,
                buildRunInputs() + mapOf(
                    AnalyticsKey.TEMPLATE_ID.withValue(template.id),
                    AnalyticsKey.TEMPLATE_SURFACE.withValue("workflow_template"),
                    AnalyticsKey.WORKER_COUNT.withValue(portable.workers.size),
                ),
            )
            val warning = result.warnings.firstOrNull()?.let { " ($it)" }.orEmpty()
            updateEntry(workflowId) {
                it.copy(workflow = saved, executableWorkflow = saved, statusMessage = "Added workflow template \"${template.templateName}\"$warning")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.error(error) { "Failed to apply workflow template" }
            loadWorkflowPath("Couldn't add the workflow template: ${error.message}")
        }
    }

    /** Deletes the workflow template [templateId]. */
    private suspend fun cancelWorkflowJob(
        scope: CoroutineScope,
        templateId: String,
        templates: WorkflowTemplateRepository,
    ) {
        templates.deleteTemplate(templateId)
        analytics.track(
            AnalyticsEvent.TEMPLATE_DELETED,
            mapOf(
                AnalyticsKey.TEMPLATE_ID.withValue(templateId),
                AnalyticsKey.TEMPLATE_SURFACE.withValue("workflow_template"),
            ),
        )
    }

    /**
     * Imports a marketplace workflow package into the selected workflow and returns the outcome;
     * it refuses with an ImportFailure, all coded no_workflow, when no workflow is selected, no
     * repository or project folder is open, or the workflow is running.
     */
    suspend fun addWorkflowPackage(
        entry: CatalogWorkflowEntry,
        client: MarketplaceClient,
        installer: WorkflowDependencyInstaller,
    ): ImportOutcome {
        val id = uiState.value.selectedWorkflowId
            ?: return ImportOutcome.ImportFailure("Open a workflow to add this workflow package.", "no_workflow")
        val utils = workflowRepository
            ?: return ImportOutcome.ImportFailure("Open a project first.", "no_workflow")
        val folder = uiState.value.currentProject?.folderPath?.let(::File)
            ?: return ImportOutcome.ImportFailure("Open a project first.", "no_workflow")
        if (uiState.value.workflowTabs[id]?.isRunning == true) {
            return ImportOutcome.ImportFailure(
                "The workflow is running — stop it before adding.", "no_workflow",
            )
        }
        // The use case gets a package loader that loads each distinct plugin version once and
        // returns the load errors, e.g. [(a,1), (a,1), (a,2)] loads a v1 and a v2, and a schema
        // source that checks a merged workflow with listRunArtifacts.
        val case = ImportUseCase(
            client = client,
            installer = installer,
            store = utils,
            // Loads each distinct plugin version once and collects the load errors.
            packageLoader = { deps ->
                deps.distinctBy { it.pluginId to it.version }.mapNotNull { dependency ->
                    when (val result = pluginManager.loadPackageVersion(dependency.pluginId, dependency.version)) {
                        is WorkerPluginLoadResult.Success,
                        is WorkerPluginLoadResult.AlreadyLoaded,
                        -> null
                        is WorkerPluginLoadResult.Failure ->
                            "Failed to load " + dependency.pluginId + " v" + dependency.version + ": " + result.message
                        is WorkerPluginLoadResult.IncompatibleSdk ->
                            "Cannot load " + dependency.pluginId + " v" + dependency.version +
                                ": requires SDK " + result.requiredSdk + ", app has " + result.currentSdk
                    }
                }
            },
            schemaSource = { workflow, file -> listRunArtifacts(workflow, file) },
        )
        // The pending camera center, if any, guides placement of the imported items.
        val currentPosition = canvasPositions.get(id)
        val outcome = case.execute(entry, id, folder, currentPosition)
        // Only a CatalogSelected outcome changes the tab; every outcome is returned to the caller
        // unchanged.
        if (outcome is ImportOutcome.CatalogSelected) {
            updateEntry(id) { tab -> addCatalogEntryToCanvas(outcome, entry, tab) }
        }
        return outcome
    }

    /**
     * The preflight errors of [workflow] against [projectRoot] with the workflow's pins; a merged
     * package workflow with any is refused and the target stays unchanged.
     */
    private fun listRunArtifacts(workflow: Workflow, projectRoot: File): List<String> =
        canvasUseCases.prepare(workflow, projectRoot, pinnedArtifactsFor(workflow.id))
            .inspection.validation.errors.map { it.message }

    /** Shows the workflow merged from [entry] on its tab, its added workers idle. */
    private fun addCatalogEntryToCanvas(
        outcome: ImportOutcome.CatalogSelected,
        entry: CatalogWorkflowEntry,
        tab: WorkflowTabState,
    ): WorkflowTabState {
        // Only workers listed in addedWorkerIds get fresh idle states; the states of workers
        // already on the tab stay.
        val added = outcome.workflow.workers.filter { it.id in outcome.addedWorkerIds }.associate {
            // The entry's display name, or its flow id when the name is blank, labels both the
            // worker log line and the status.
            it.id to EditorState(it.id, WorkerStatus.IDLE, listOf("Added from ${entry.displayName.ifBlank { entry.flowId }}"), describeWorkerInputs(it, outcome.workflow))
        }
        // Only the first setup warning is shown, in parentheses.
        val warning = outcome.summary.warnings.firstOrNull()?.let { " ($it)" }.orEmpty()
        return tab.copy(
            workflow = outcome.workflow,
            executableWorkflow = outcome.workflow,
            workerStates = tab.workerStates + added,
            workflowError = null,
            statusMessage = "Added workflow package \"${entry.displayName.ifBlank { entry.flowId }}\"$warning",
        )
    }

    /**
     * Selects the tab of workflowId and tracks WORKFLOW_OPENED with source tab_select; an id
     * without a tab changes nothing and tracks nothing.
     */
    fun removeControl(workflowId: String) {
        if (uiState.value.workflowTabs.containsKey(workflowId)) {
            analytics.track(AnalyticsEvent.WORKFLOW_OPENED, mapOf(AnalyticsKey.WORKFLOW_ID.to(workflowId), AnalyticsKey.SOURCE.to("tab_select")) + (uiState.value.workflowTabs[workflowId]?.workflow?.let(AnalyticsBuckets::forWorkflow) ?: emptyMap()))
            uiState.update { state -> state.copy(selectedWorkflowId = workflowId) }
        }
    }

    /**
     * Selects the tab, then notes entry as where it was opened from.
     */
    fun openWorkflow(workflowId: String, entry: String) {
        removeControl(workflowId)
        markWorkflowStatus(workflowId, entry)
    }

    /** Notes on the workflow's tab where it was opened from; a workflow without a tab is left alone. */
    private fun markWorkflowStatus(workflowId: String, entry: String) {
        updateEntry(workflowId) { it.copy(statusMessage = "Opened from $entry") }
    }


        /**
         * Creates and selects a new workflow; the name choice, save and tab insert run under
         * mutex, so two quick creates read each other's names and cannot pick the same one.
         */
        fun createWorkflow(name: String = "New Workflow") {
            // Without a repository only a warning is logged.
            val store = workflowRepository ?: return logger.warn { "Workflow repository is not ready" }
            viewModelScope.launch {
                mutex.withLock {
                    // e.g. with "New Workflow" and "New Workflow 2" taken, the name becomes "New
                    // Workflow 3".
                    val name = uniqueName(name, uiState.value.workflowTabs.values.map { it.workflow.name })
                    val w = Workflow(name = name, description = "")
                    store.saveWorkflow(w)
                    analytics.track(AnalyticsEvent.WORKFLOW_CREATED, AnalyticsBuckets.of(w) + mapOf(AnalyticsKey.SOURCE to "builder", AnalyticsKey.TEMPLATE_ID to null))
                    val st = WorkflowTabState(w.id, w, w, statusMessage = "Workflow created")
                    // The tab is added directly instead of waiting for the repository's flow; when
                    // the flow emits, loadWorkflows keeps this tab since the id matches.
                    uiState.update { s -> s.copy(workflowTabs = s.workflowTabs + (w.id to st), selectedWorkflowId = w.id, workflowsLoading = false) }
                }
            }
        }

        /**
         * Returns name unchanged when free, else appends the lowest free number counting from 2.
         */
        private fun uniqueName(
            name: String,
            existing: List<String>,
        ): String {
            if (name !in existing) return name
            var n = 2
            while ("$name $n" in existing) n++
            return "$name $n"
        }

        /**
         * Only a trimmed, non-empty name that differs from the current one is stored, and never
         * while the tab runs.
         */
        fun renameWorkflow(
            workflowId: String,
            name: String,
        ) {
            val store = workflowRepository ?: return
            val tab = uiState.value.workflowTabs[workflowId] ?: return
            val original = tab.workflow
            if (tab.isRunning) return
            val t = name.trim()
            if (t.isNotEmpty() && t != original.name) {
                viewModelScope.launch { renameWorkflowAsync(store, workflowId, t, original) }
            }
        }

        /** Stores the new name, then shows the renamed workflow on its tab. */
        private suspend fun renameWorkflowAsync(
            store: WorkflowRepository,
            workflowId: String,
            name: String,
            original: Workflow,
        ) {
            // A null result leaves the tab unchanged and logs nothing.
            val updated = store.updateWorkflow(workflowId) { it.copy(name = name) } ?: return
            updateEntry(workflowId) { withSavedWorkflow(updated, it.copy(statusMessage = "Workflow renamed")) }
            logger.info { "Renamed workflow '${original.name}' to '$name'" }
        }

        /**
         * Deletes a workflow that is not running; the check is repeated under mutex, since the tab
         * may have started a run before the lock was taken.
         */
        fun deleteWorkflow(workflowId: String) {
            val store = workflowRepository ?: return
            val tab = uiState.value.workflowTabs[workflowId] ?: return
            if (tab.isRunning) return
            viewModelScope.launch {
                mutex.withLock {
                    // The tab may have changed before the lock was taken.
                    val pre = uiState.value.workflowTabs[workflowId] ?: return@launch
                    if (pre.isRunning) return@launch
                    try {
                        // The workflow's automation is deleted first, as a user action, so a
                        // failure there leaves the workflow stored.
                        val lease = databaseLease
                        if (lease != null) {
                            automation?.deleteAutomation(lease, workflowId, ActorType.USER, "desktop-ui")
                        }
                        store.deleteWorkflow(workflowId)
                    } catch (e: Throwable) {
                        // Any failure is logged and shown on the workflow's tab, which stays open.
                        logger.error(e) { "Could not delete workflow $workflowId" }
                        updateEntry(workflowId) { t ->
                            t.copy(
                                workflowError = e.message ?: "Could not delete this workflow.",
                                statusMessage = "Workflow was not deleted.",
                            )
                        }
                        return@launch
                    }
                    analytics.track(AnalyticsEvent.BUTTON_CLICKED, AnalyticsBuckets.of(pre.workflow) + mapOf(AnalyticsKey.BUTTON_ID to "delete_workflow", AnalyticsKey.SCREEN to "workflow_manager"))
                    // The run state and the pending camera save of the deleted workflow are
                    // dropped.
                    runStates.remove(workflowId)
                    runJobs.remove(workflowId)?.cancel()
                    // The selection moves to the first remaining tab only when the deleted one was
                    // selected.
                    uiState.update { s ->
                        val next = s.workflowTabs - workflowId
                        s.copy(
                            workflowTabs = next,
                            selectedWorkflowId =
                                if (s.selectedWorkflowId == workflowId) {
                                    next.keys.firstOrNull()
                                } else {
                                    s.selectedWorkflowId
                                },
                        )
                    }
                }
            }
        }

        fun openFeedback() {
            analytics.track(
                AnalyticsEvent.BUTTON_CLICKED,
                mapOf(AnalyticsKey.BUTTON_ID to "open_feedback", AnalyticsKey.SCREEN to "workflow_manager"),
            )
            analytics.track(
                AnalyticsEvent.DIALOG_OPENED,
                mapOf(AnalyticsKey.DIALOG_ID to "builder_feedback", AnalyticsKey.SCREEN to "workflow_manager", AnalyticsKey.TRIGGER to "feedback_button"),
            )
        }

        fun closeFeedback(reason: String) {
            analytics.track(
                AnalyticsEvent.DIALOG_CLOSED,
                mapOf(AnalyticsKey.DIALOG_ID to "builder_feedback", AnalyticsKey.SCREEN to "workflow_manager", AnalyticsKey.CLOSE_REASON to reason),
            )
        }

    /**
     * A view of uiState whose selected id always names an open tab: the current one if valid, else
     * the first tab, else null, e.g. a stale selection x with tabs [a, b] reads as a. Sharing
     * stops 5 seconds after the last subscriber leaves, and it starts from an empty state.
     */
    val summaryState: StateFlow<BuilderUiState> = uiState.map { state ->
        val selectedId = state.selectedWorkflowId.takeIf { it in state.workflowTabs.keys }
            ?: state.workflowTabs.keys.firstOrNull()
        state.copy(selectedWorkflowId = selectedId)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), BuilderUiState())

    /**
     * Feedback that is blank after trimming is dropped; a blank contact is left out of the event.
     */
    fun submitFeedback(feedback: String, contact: String) {
        val text = feedback.trim()
        if (text.isBlank()) return
        val contactText = contact.trim()
        val properties = mutableMapOf(
            AnalyticsKey.FEEDBACK_TEXT.of(text),
            AnalyticsKey.SCREEN.of("workflow_manager"),
        )
        if (contactText.isNotBlank()) {
            properties += AnalyticsKey.FEEDBACK_CONTACT.of(contactText)
        }
        analytics.track(AnalyticsEvent.FEEDBACK_SUBMITTED, properties)
    }

    /**
     * These file-tree actions track a click event first, with the file name only and never the
     * full path, and then hand the call to the project files controller.
     */
    fun toggleFileTreeExpansion(path: String) {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("toggle_file_tree_expansion"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
                AnalyticsKey.FILENAME.of(File(path).name),
            ),
        )
        fileTreeController.selectProject(path)
    }

    fun expandAllFiles() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("expand_all_files"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
            ),
        )
        fileTreeController.createProject()
    }

    fun collapseAllFiles() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("collapse_all_files"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
            ),
        )
        fileTreeController.openProjectFolder()
    }

    fun openArtifact(path: String) {
        analytics.track(
            AnalyticsEvent.ARTIFACT_OPENED,
            AnalyticsBuckets.forFile(File(path)) + mapOf(AnalyticsKey.SOURCE.of("file_tree")),
        )
        fileTreeController.renameProject(path)
    }

    fun openOutputFolder(path: String) {
        analytics.track(
            AnalyticsEvent.OUTPUT_FOLDER_OPENED,
            mapOf(
                AnalyticsKey.SOURCE.of("file_tree"),
                AnalyticsKey.FILENAME.of(File(path).name),
            ),
        )
        fileTreeController.openProject(path)
    }

    fun copyToProjectRoot(file: File) {
        analytics.track(
            AnalyticsEvent.INPUT_FILE_ADDED,
            AnalyticsBuckets.forFile(file) + mapOf(AnalyticsKey.SOURCE.of("copy_to_project_root")),
        )
        fileTreeController.importFile(file)
    }

    fun deleteAllRuns() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("delete_all_runs"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
            ),
        )
        // The run histories are refreshed as the controller's completion callback, after the
        // deletion.
        fileTreeController.runWhenReady { refreshAllWorkflows() }
    }

    fun copyFilePath(path: String, relative: Boolean) {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("copy_file_path"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
                AnalyticsKey.FILENAME.of(File(path).name),
                AnalyticsKey.IS_RELATIVE.of(relative),
            ),
        )
        fileTreeController.copyPath(path, relative)
    }

    fun copyAllLogs() {
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("copy_all_logs"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
            ),
        )
        // Uses the same source as the log panel: the stored logs of a selected past run with its
        // filters, or the live entries.
        val logs = currentLogs()
        if (logs.isEmpty()) return
        // One entry per line: time, level, tags and message.
        val text = logs.joinToString("\n") { "[${it.formatTimestamp()}] [${it.type.label}] [${it.tags.joinToString(",")}] ${it.message}" }
        try {
            // The clipboard owner is null, so nothing is told when another program replaces the
            // contents.
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        } catch (e: Exception) {
            // Clipboard access is best-effort.
        }
    }

    /**
     * Clears only live entries tagged with the selected workflow id; nothing is tracked when a
     * past run's logs are shown.
     */
    fun clearLogs() {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId]
        // Historical run logs are read-only.
        if (tab?.selectedLogRunId != null) return
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("clear_logs"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
                AnalyticsKey.WORKFLOW_ID.of(workflowId),
            ),
        )
        eventLogger.clearTag(workflowId)
    }

    /**
     * With a past run's logs shown the tag toggles in the tab's own filter set, e.g. {A} toggled
     * with A gives {} and with B gives {A, B}; with live logs the tag goes to the log store
     * through addTag.
     */
    fun toggleLogFilter(tag: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        analytics.track(
            AnalyticsEvent.BUTTON_CLICKED,
            mapOf(
                AnalyticsKey.BUTTON_ID.of("toggle_log_filter"),
                AnalyticsKey.SCREEN.of("workflow_manager"),
                AnalyticsKey.WORKFLOW_ID.of(workflowId),
                AnalyticsKey.TAG.of(tag),
            ),
        )
        val tab = uiState.value.workflowTabs[workflowId]
        if (tab?.selectedLogRunId != null) {
            updateEntry(workflowId) { state ->
                val filters = state.historicalLogTagFilters
                state.copy(historicalLogTagFilters = if (tag in filters) filters - tag else filters + tag)
            }
            return
        }
        eventLogger.addTag(workflowId, tag)
    }

    fun logTagColor(tag: String): Color {
        // With no selected workflow the first entry of logTagColors() is returned.
        val workflowId = uiState.value.selectedWorkflowId ?: return logTagColors()[0]
        return Color(logRepository.countEntries(workflowId, tag).toULong())
    }

    /**
     * A selected past run gives its stored logs filtered by the tab's tag filters; otherwise the
     * live entries of the selected workflow, or none without a selection.
     */
    fun currentLogs(): List<UiLogEntry> {
        val workflowId = uiState.value.selectedWorkflowId ?: return emptyList()
        val tab = uiState.value.workflowTabs[workflowId]
        if (tab?.selectedLogRunId != null) {
            return ArtifactPinner.filterByGroups(tab.historicalRunLogs, tab.historicalLogTagFilters)
        }
        return eventLogger.getTagEntries(workflowId)
    }

    fun showWorkerLogs(workerId: String) {
        showLogs(workerId, null)
    }

    fun showWorkerItemLogs(workerId: String, itemKey: String) {
        showLogs(workerId, itemKey)
    }

    /** The selected workflow's buckets and the properties of its worker [workerId]. */
    private fun workerAnalyticsProperties(workerId: String): Map<String, Any?> {
        val workflow = uiState.value.selectedWorkflowId?.let { uiState.value.workflowTabs[it]?.workflow } ?: return emptyMap()
        return AnalyticsBuckets.forWorkflow(workflow) + AnalyticsBuckets.forWorker(workflow, workerId)
    }

    private fun showLogs(workerId: String, itemKey: String?) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        analytics.track(
            AnalyticsEvent.RUN_REPORT_VIEWED,
            workerAnalyticsProperties(workerId) + mapOf(AnalyticsKey.SOURCE.of("worker_logs")),
        )
        // The cached manifest of the canvas run decides which workflow snapshot the worker is
        // looked up in, so a worker removed since that run can still have its logs shown.
        val manifest = tab.selectedCanvasRunId?.let { runId ->
            tab.runManifests.firstOrNull { it.runId == runId }
        }
        val workflow = manifest?.workflowSnapshot ?: tab.workflow
        val worker = workflow.workers.firstOrNull { it.id == workerId } ?: return
        // The tag is the registered display name of the worker type when known, else the worker's
        // own display name.
        val workerName = workerTypeRegistry.find(worker.workerTypeId)?.displayName
            ?: worker.effectiveDisplayName
        // e.g. type name "Resize" and item key "7" give the tags {Resize, item:7}.
        val tags = setOfNotNull(workerName, itemKey?.let { "item:$it" })
        val label = if (itemKey != null) {
            "${worker.effectiveDisplayName} \u00b7 $itemKey"
        } else {
            worker.effectiveDisplayName
        }
        // A selected run that is still in progress follows the live log stream;
        // any other selected run loads its stored logs.
        val followsLiveRun = manifest != null && tab.isRunning &&
            manifest.status in setOf(WorkflowRunStatus.CREATED, WorkflowRunStatus.RUNNING)
        if (manifest != null && !followsLiveRun) {
            viewModelScope.launch {
                val logs = withContext(dispatcher) { addFileUseCase.readLogs(File(manifest.runPath)) }
                // The loaded logs are applied only while the same run is still selected on the
                // canvas; otherwise they are dropped.
                updateEntry(workflowId) { state ->
                    if (state.selectedCanvasRunId != manifest.runId) {
                        state
                    } else {
                        state.copy(
                            statusMessage = "Showing logs for $label in ${manifest.runId}",
                            selectedLogRunId = manifest.runId,
                            historicalRunLogs = logs,
                            historicalLogTagFilters = tags,
                        )
                    }
                }
            }
        } else {
            updateEntry(workflowId) { state ->
                state.copy(
                    statusMessage = "Showing logs for $label",
                    selectedLogRunId = null,
                    historicalRunLogs = emptyList(),
                    historicalLogTagFilters = emptySet(),
                )
            }
            // For live logs the tab's historical view is cleared and the tag filters go to the log
            // store instead.
            eventLogger.setTagFilters(workflowId, tags)
        }
    }

    /**
     * With no incoming connections the text is the worker's config; otherwise one input and folder
     * pair per connection whose source worker exists, e.g. "Input: Resize output, Folder:
     * resized". Connections from a missing source add nothing.
     */
    private fun describeWorkerInputs(worker: WorkerInstance, workflow: Workflow): String {
        val parts = mutableListOf<String>()
        val incoming = workflow.connections.filter { it.toWorkerId == worker.id }
        if (incoming.isEmpty()) {
            parts.add("Input: ${worker.config}")
        } else {
            for (connection in incoming) {
                val source = workflow.workers.firstOrNull { it.id == connection.fromWorkerId }
                if (source != null) {
                    parts.add("Input: ${source.effectiveDisplayName} output")
                    parts.add("Folder: ${source.config.outputFolderName}")
                }
            }
        }
        return parts.joinToString(", ")
    }

    fun runManually() {
        startRun(RunSource.MANUAL_UI)
    }

    fun runAutomationNow() {
        startRun(RunSource.AUTOMATION_RUN_NOW)
    }


    /**
     * Prepares a run for review without starting it: the result is stored on the tab as
     * pendingRunPreparation, and a later call such as resumeItemizedRun launches it.
     */
    private fun startRun(triggerSource: RunSource) {
        val wfId = uiState.value.selectedWorkflowId ?: return
        val handle = uiState.value.workflowTabs[wfId] ?: return
        val project = uiState.value.currentProject ?: return

        // A workflow needs at least one worker or one Route; other controls alone are refused.
        if (handle.workflow.workers.isEmpty() && handle.workflow.controls.none { it is WorkflowControl.Route }) {
            loadWorkflowPath("Workflow has no workers or Routes to execute. Add a Worker or Flow control from the canvas.")
            return
        }

        viewModelScope.launch {
            // Loads missing plugins first; the first load error stops the preparation and is shown
            // as the status.
            val validationIssue = predictRunSummary(handle.workflow)
            if (validationIssue != null) {
                loadWorkflowPath(validationIssue)
                return@launch
            }

            // The tab is read again after the suspending load, so preparation uses the latest
            // workflow and pins.
            val currentHandle = uiState.value.workflowTabs[wfId] ?: return@launch
            val validated = canvasUseCases.prepare(
                currentHandle.workflow,
                File(project.folderPath),
                currentHandle.pinnedArtifacts
            )

            // For automatic sources describeReplayStart may return a message, which refuses the
            // start before validation.
            if (triggerSource in RunStartDescriptions.automaticRunSources) {
                RunStartDescriptions.describeReplayStart(
                    currentHandle.workflow,
                    validated.inspection.executionPlan,
                    triggerSource,
                )?.let { schedulerMessage ->
                    loadWorkflowPath(schedulerMessage)
                    return@launch
                }
            }

            // Only the first validation error is shown; warnings do not block and go into the
            // review.
            if (!validated.inspection.validation.isErrorFree()) {
                val firstIssue = validated.inspection.validation.errors.firstOrNull()
                val stabilityMessage = firstIssue?.message ?: "Workflow validation failed."
                loadWorkflowPath(stabilityMessage)
                return@launch
            }

            val instanceMap = currentHandle.workflow.workers.associate { it.id to it.effectiveDisplayName }
            val folder = File(project.folderPath)

            // A failed prediction does not block the run; it only adds a warning.
            val predictionResult = withContext(Dispatchers.IO) {
                predictItemCounts(currentHandle, folder)
            }
            val predictions = predictionResult.getOrDefault(emptyList())
            val predictionWarning = predictionResult.exceptionOrNull()?.let { error ->
                val reason = error.message ?: error::class.simpleName
                "Could not predict per-item counts for this run ($reason). Its per-item workers will still be bounded by their own \"Max items\" limits."
            }

            // The review carries the revision and run spec hash that runWorkflow checks again; a
            // worker id without a known name is shown as the id itself.
            updateEntry(wfId) { tab ->
                tab.copy(
                    workflowError = null,
                    statusMessage = "Run prepared \u2014 review before starting",
                    pendingRunPreparation = PendingRunPreparation(
                        workflowId = wfId,
                        workflowName = currentHandle.workflow.name,
                        workflowRevision = validated.specification.workflowRevision,
                        runSpecHash = validated.specification.runSpecHash,
                        workerNames = validated.specification.executableWorkerIds.map { instanceMap[it] ?: it },
                        warningMessages = validated.inspection.validation.warnings.map { it.message } +
                            listOfNotNull(predictionWarning),
                        source = triggerSource,
                        hasExecutableControls = currentHandle.workflow.controls.any { it is WorkflowControl.Route },
                        fanOut = predictions,
                    ),
                )
            }
        }
    }

    fun clearPendingRun() {
        val wfId = uiState.value.selectedWorkflowId ?: return
        updateEntry(wfId) { it.copy(pendingRunPreparation = null) }
    }

    /**
     * Sets the prepared run's large fan-out acknowledgement; with no pending preparation the tab
     * is unchanged.
     */
    fun setAutoSave(enabled: Boolean) {
        val wfId = uiState.value.selectedWorkflowId ?: return
        updateEntry(wfId) { setFollowLogs(enabled, it) }
    }

    /**
     * Launches the prepared run only when it asks for a fan-out acknowledgement; otherwise nothing
     * happens.
     */
    fun resumeItemizedRun() {
        val wfId = uiState.value.selectedWorkflowId ?: return
        val handle = uiState.value.workflowTabs[wfId] ?: return
        val preparation = handle.pendingRunPreparation ?: return
        if (!preparation.requiresFanOutAcknowledgement) return
        // Cleared before the launch, so a second call finds nothing. e.g. predictions with one
        // large item and no acknowledgement give overwriteChoice false, and the run then gets no
        // large fan-out authorization.
        updateEntry(wfId) { it.copy(pendingRunPreparation = null) }
        // A large fan-out may run only when no predicted item count is large, or the user
        // explicitly acknowledged it.
        launchRun(
            runSpecHash = preparation.runSpecHash,
            overwriteChoice = preparation.fanOut.none { it.isLarge() } || preparation.largeFanOutAcknowledged,
            requestSource = preparation.source,
        )
    }

    /**
     * Plans an item retry of workerId from the run folder at path file and puts it on the tab for
     * review; refused with a status message while the tab runs.
     */
    fun addWorkerToWorkflow(workerId: String, file: String) {
        val wfId = uiState.value.selectedWorkflowId ?: return
        val handle = uiState.value.workflowTabs[wfId] ?: return
        val project = uiState.value.currentProject ?: return

        if (handle.isRunning) {
            loadWorkflowPath("Wait for the current run to finish before retrying items.")
            return
        }

        // A worker id not in the workflow does nothing.
        val instance = handle.workflow.workers.firstOrNull { it.id == workerId } ?: return

        viewModelScope.launch {
            runWorkerOperation(file, wfId, handle, project, workerId, instance)
        }
    }

    /**
     * Dismisses the item retry under review; withPauseRequested only clears pendingItemRetry.
     */
    fun pauseRun() {
        val wfId = uiState.value.selectedWorkflowId ?: return
        updateEntry(wfId) { withPauseRequested(it) }
    }

    /**
     * Starts the reviewed item retry; a review without a plan, such as one built from planner
     * failures, does nothing.
     */
    fun runItemization() {
        val wfId = uiState.value.selectedWorkflowId ?: return
        val handle = uiState.value.workflowTabs[wfId] ?: return
        val request = handle.pendingItemRetry ?: return
        val item = request.plan
        if (item == null) {
            return
        }
        val project = uiState.value.currentProject ?: return

        val folder = File(project.folderPath)

        // The review is cleared before the retry starts, so a second call cannot start it twice.
        updateEntry(wfId) { it.copy(pendingItemRetry = null) }

        viewModelScope.launch {
            runItemRetry(handle, wfId, item, project, folder, request)
        }
    }

    private fun launchRun(
        runSpecHash: String,
        overwriteChoice: Boolean,
        requestSource: RunSource,
    ) {
        val wfId = uiState.value.selectedWorkflowId ?: return
        val handle = uiState.value.workflowTabs[wfId] ?: return
        val wf = handle.workflow
        val project = uiState.value.currentProject ?: return

        // Checked again because the tab may have changed since preparation; this check also
        // reports an analytics error.
        if (wf.workers.isEmpty() && wf.controls.none { it is WorkflowControl.Route }) {
            loadWorkflowPath("Workflow has no workers or Routes to execute. Add a Worker or Flow control from the canvas.")
            analytics.track(
                AnalyticsEvent.ERROR_SHOWN,
                AnalyticsBuckets.of(wf) + mapOf(
                    AnalyticsKey.SCREEN.withValue("workflow_manager"),
                    AnalyticsKey.ERROR_CATEGORY.withValue("validation"),
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED.withValue("Workflow has no workers or Routes to execute"),
                ),
            )
            return
        }

        val project2 = File(project.folderPath)

        analytics.track(
            AnalyticsEvent.WORKFLOW_RUN_CLICKED,
            AnalyticsBuckets.of(wf) + mapOf(
                AnalyticsKey.SOURCE.withValue(if (requestSource == RunSource.AUTOMATION_RUN_NOW) "automation_run_now" else "run_button"),
            ),
        )
        // The run coroutine's job is stored on the tab, so stopExecution can find and cancel it.
        val runJob = viewModelScope.launch {
            runWorkflow(wf, wfId, runSpecHash, project2, project, requestSource, overwriteChoice)
        }
        // Stored after launch; runWorkflow also stores its own job when it marks the tab running.
        updateEntry(wfId) { it.copy(executionJob = runJob) }
    }

    /** Forecasts the per-item workers of the tab's next run; a failure comes back in the result. */
    private fun predictItemCounts(tab: WorkflowTabState, projectRoot: File): Result<List<FanOutItem>> = runCatching {
        // The forecast uses a run_next folder under the workflow's run directory as the folder of
        // the run to come.
        val nextRunFolder = File(WorkflowRunStore2(projectRoot).workflowDirectory(tab.workflow), "run_next")
        // Each itemization plan maps to one FanOutItem; runCatching around the whole call turns a
        // planner exception into a failed Result instead of an exception.
        itemizationEditor.planItemizations(tab.workflow, projectRoot, nextRunFolder, tab.pinnedArtifacts).map { plan ->
            FanOutItem(
                id = plan.workerId,
                workerName = plan.workerName,
                sourceWorker = plan.iteratedInputPortName,
                knowledge = plan.itemCountCertainty,
                knownCount = plan.itemCount,
                atLeast = plan.exceedsBatchLimit,
                concurrency = plan.concurrency,
                gapMs = plan.minimumStartIntervalMs,
                limit = plan.maxItems,
                details = plan.warnings,
            )
        }
    }

    /** The prepared run's large fan-out acknowledgement, set from its review dialog. */
    private fun setFollowLogs(acknowledged: Boolean, tab: WorkflowTabState): WorkflowTabState =
        tab.copy(pendingRunPreparation = tab.pendingRunPreparation?.copy(largeFanOutAcknowledged = acknowledged))

    /** Dismisses the item retry under review. */
    private fun withPauseRequested(tab: WorkflowTabState): WorkflowTabState = tab.copy(pendingItemRetry = null)

    /**
     * Plans an item retry of [worker] from the run in [runPath] and puts it on the tab for review;
     * nothing runs until the user confirms through runItemization.
     */
    private suspend fun runWorkerOperation(
        runPath: String,
        workflowId: String,
        tab: WorkflowTabState,
        project: Project,
        workerId: String,
        worker: WorkerInstance,
    ) {
        // The source run's id in the review is the run folder's name.
        val runFolder = File(runPath)
        // A planner failure never propagates; it becomes the retry's single blocker.
        val outcome = withContext(dispatcher) {
            runCatching { itemizationUseCase.planRetry(tab.workflow, File(project.folderPath), workerId, runFolder) }
        }
        val pending = PendingItemRetry(
            workflowId = workflowId,
            workflowName = tab.workflow.name,
            workerId = workerId,
            workerName = worker.effectiveDisplayName,
            sourceRunId = runFolder.name,
        )
        // e.g. a planner exception with message "bad json" on folder run_5 gives the single
        // blocker "Could not read run_5 to plan a retry (bad json)."
        val review = when (val plan = outcome.getOrNull()) {
            is ItemizationPlan.ItemRetryRequest -> pending.copy(plan = plan)
            is ItemizationPlan.RetryFailure -> pending.copy(blockers = plan.failures.map { it.message })
            null -> pending.copy(
                blockers = listOf(
                    "Could not read ${runFolder.name} to plan a retry (${outcome.exceptionOrNull()?.let { it.message ?: it::class.simpleName }}).",
                ),
            )
        }
        updateEntry(workflowId) { it.copy(pendingItemRetry = review) }
    }

    /**
     * Re-checks the reviewed item retry and re-drives the unfinished items of [retry], reporting
     * progress and failures on the tab. Every exit after the tab is marked running clears
     * isRunning, runRequestId and executionJob.
     */
    private suspend fun runItemRetry(
        tab: WorkflowTabState,
        workflowId: String,
        retry: ItemizationPlan.ItemRetryRequest,
        project: Project,
        projectRoot: File,
        pending: PendingItemRetry,
    ) {
        // Each exit below that follows marking the tab running resets isRunning, runRequestId and
        // executionJob; exits before that leave the tab as it was, apart from the status or error
        // they set.
        try {
            // A plugin that cannot be loaded ends the retry before any replanning.
            predictRunSummary(tab.workflow)?.let { loadError ->
                loadWorkflowPath(loadError)
                return
            }
            // The retry uses the tab's workflow as it is now, not as it was when reviewed.
            val freshTab = uiState.value.workflowTabs[workflowId] ?: return
            // Replan now; the retry goes ahead only while the item counts match the reviewed preview.
            val replanned = withContext(dispatcher) {
                runCatching {
                    itemizationUseCase.planRetry(freshTab.workflow, projectRoot, pending.workerId, File(retry.manifest.runPath))
                }
            }
            // A failed replan or a result that is not a retry request also counts as changed, and
            // the retry does not start.
            val request = replanned.getOrNull() as? ItemizationPlan.ItemRetryRequest
            if (request == null ||
                request.itemsToRunCount != retry.itemsToRunCount ||
                request.retainedItemsCount != retry.retainedItemsCount
            ) {
                updateEntry(workflowId) {
                    it.copy(
                        workflowError = "The items changed since you reviewed the retry. Open it again to see the new plan.",
                        statusMessage = "Retry not started",
                    )
                }
                return
            }
            // Every worker is reset to idle; only the retried worker's log says how many items it
            // reruns.
            val startingStates = freshTab.workflow.workers.associate { worker ->
                worker.id to EditorState(
                    worker.id,
                    WorkerStatus.IDLE,
                    if (worker.id == pending.workerId) {
                        listOf("Retrying ${request.itemsToRunCount} unfinished item(s)...")
                    } else {
                        listOf("Not part of this item retry.")
                    },
                    describeWorkerInputs(worker, freshTab.workflow),
                )
            }
            // This coroutine's job is stored on the tab, so stopExecution can cancel the retry.
            val job = currentCoroutineContext()[Job]
            updateEntry(workflowId) {
                it.copy(
                    workerStates = startingStates,
                    isRunning = true,
                    executionState = WorkflowExecutionState.NotStarted,
                    workflowError = null,
                    statusMessage = "Retrying ${request.itemsToRunCount} item(s) of ${pending.workflowName}...",
                    selectedLogRunId = null,
                    historicalRunLogs = emptyList(),
                    historicalLogTagFilters = emptySet(),
                    executionJob = job,
                )
            }
            val runLogger = UiLoggerContext.create(workflowId, project.id, eventLogger)
            // Retry progress reaches the tab through handleExecutionState, with the run's logs
            // tagged by workflow id.
            val handle = workflowStore2.retryItems(
                RunRequest(
                    projectId = project.id,
                    projectRoot = projectRoot,
                    workflowId = freshTab.workflow.id,
                    source = RunSource.ITEM_REDRIVE,
                ),
                freshTab.workflow,
                request,
                runLogger,
                onState = { state -> handleExecutionState(workflowId, state, true) },
            )
            // The handle's run id becomes runRequestId, which stopExecution passes to cancelRun.
            updateEntry(workflowId) { it.copy(runRequestId = handle.runId) }
            handle.awaitCompletion().onSuccess {
                updateEntry(workflowId) {
                    it.copy(
                        isRunning = false,
                        executionState = WorkflowExecutionState.Completed("items"),
                        statusMessage = "Retry finished — reused ${request.retainedItemsCount}, re-ran ${request.itemsToRunCount}",
                        runRequestId = null,
                        executionJob = null,
                    )
                }
            }.onFailure { error ->
                updateEntry(workflowId) {
                    it.copy(
                        isRunning = false,
                        executionState = WorkflowExecutionState.Failed(error.message ?: "Retry failed"),
                        statusMessage = "Retry failed",
                        runRequestId = null,
                        executionJob = null,
                    )
                }
                logger.error(error) { "Item retry failed" }
            }
            // A forced refresh makes the history select the newest run, which is the retry just
            // made.
            refreshWorkflow(workflowId, force = true)
        } catch (cancellation: CancellationException) {
            // A cancellation shows as stopped by the user, not as a failure.
            updateEntry(workflowId) {
                it.copy(
                    isRunning = false,
                    executionState = WorkflowExecutionState.NotStarted,
                    statusMessage = "Retry stopped by user",
                    runRequestId = null,
                    executionJob = null,
                )
            }
            refreshWorkflow(workflowId, force = true)
        } catch (error: Throwable) {
            // Any other throwable ends the retry as failed with its class name in the message;
            // unlike an awaited failure, no history refresh is queued here.
            val message = "${error::class.simpleName}: ${error.message ?: "Unknown error"}"
            updateEntry(workflowId) {
                it.copy(
                    isRunning = false,
                    executionState = WorkflowExecutionState.Failed(message),
                    workflowError = message,
                    statusMessage = "Retry failed",
                    runRequestId = null,
                    executionJob = null,
                )
            }
        }
    }

    /**
     * Runs the prepared [workflow] of tab [tabId]: load its plugins, re-verify the prepared run
     * against [runSpecHash], start it through the coordinator and await it. Every exit after the
     * tab is marked running clears isRunning, runRequestId and executionJob.
     */
    private suspend fun runWorkflow(
        workflow: Workflow,
        tabId: String,
        runSpecHash: String,
        projectRoot: File,
        project: Project,
        source: RunSource,
        authorizeLargeFanOut: Boolean,
    ) {
        // Each exit below that follows marking the tab running resets isRunning, runRequestId and
        // executionJob.
        try {
            // A non-null result is a plugin load error; the run stops before the tab is marked running.
            predictRunSummary(workflow)?.let { loadError ->
                loadWorkflowPath(loadError)
                analytics.track(
                    AnalyticsEvent.WORKFLOW_RUN_FAILED,
                    AnalyticsBuckets.forWorkflow(workflow) + mapOf(
                        AnalyticsKey.ERROR_CATEGORY.withValue("worker_version_load"),
                        AnalyticsKey.ERROR_MESSAGE_SANITIZED.withValue(loadError),
                        AnalyticsKey.FAILED_STAGE.withValue("load_workers"),
                    ),
                )
                return
            }
            // Read again after the suspending plugin load, so verification sees the latest
            // workflow and pins.
            val current = uiState.value.workflowTabs[tabId] ?: return
            // Any change since preparation (workflow, worker version, input or pin) changes the hash.
            val verification = canvasUseCases.prepare(current.workflow, projectRoot, current.pinnedArtifacts)
            // A mismatch stops the run before anything is marked running and also clears any
            // pending item retry.
            if (verification.specification.runSpecHash != runSpecHash) {
                updateEntry(tabId) {
                    it.copy(
                        workflowError = "The prepared run became stale because the workflow, worker version, input, or pin changed. Review a freshly prepared run.",
                        statusMessage = "Prepared run is stale",
                        pendingItemRetry = null,
                    )
                }
                return
            }
            // Worker states start idle for the workflow passed in, which is the one the run
            // executes.
            val workerStates = workflow.workers.associate {
                it.id to EditorState(it.id, WorkerStatus.IDLE, listOf("Waiting to start..."), describeWorkerInputs(it, workflow))
            }
            // This coroutine's job is kept on the tab so the run can be cancelled from it.
            val job = currentCoroutineContext()[Job]
            // The canvas and log selections are cleared; the refresh queued on RunStarted then
            // selects the newest run.
            updateEntry(tabId) {
                it.copy(
                    workerStates = workerStates,
                    isRunning = true,
                    executionState = WorkflowExecutionState.NotStarted,
                    workflowError = null,
                    statusMessage = "Starting workflow execution...",
                    selectedCanvasRunId = null,
                    selectedLogRunId = null,
                    historicalRunLogs = emptyList(),
                    pendingRunPreparation = null,
                    executionJob = job,
                )
            }
            logger.info { "Starting workflow execution: ${workflow.name}" }
            // Progress comes back through handleExecutionState with renderWorkflow true, so
            // RunStarted forces a history refresh.
            val handle = workflowStore2.startRun(
                RunRequest(
                    projectId = project.id,
                    projectRoot = projectRoot,
                    workflowId = workflow.id,
                    source = source,
                    expectedRunSpecHash = runSpecHash,
                    // Large fan-out is authorized only for the run spec that was just verified.
                    largeFanOutAuthorization = if (authorizeLargeFanOut) LargeFanOutAuthorization.PinnedRunInput(runSpecHash) else null,
                ),
                workflow,
                UiLoggerContext.create(tabId, project.id, eventLogger),
                { state -> handleExecutionState(tabId, state, true) },
            )
            updateEntry(tabId) { it.copy(runRequestId = handle.runId) }
            // awaitCompletion suspends until the run ends; a cancelled wait ends up in the
            // CancellationException branch below.
            val result = handle.awaitCompletion()
            result.onSuccess {
                updateEntry(tabId) {
                    // A successful run can still hold failed or partial workers.
                    val failed = it.workerStates.values.count { state -> state.status == WorkerStatus.FAILED }
                    val partial = it.workerStates.values.count { state -> state.status == WorkerStatus.PARTIAL_SUCCESS }
                    // e.g. 2 failed and 1 partial worker give "Workflow completed with warnings (2
                    // failed, 1 partial)".
                    val summary = buildList {
                        if (failed > 0) add("$failed failed")
                        if (partial > 0) add("$partial partial")
                    }.joinToString(", ")
                    it.copy(
                        isRunning = false,
                        executionState = WorkflowExecutionState.Completed("success"),
                        statusMessage = if (summary.isBlank()) "Workflow completed successfully" else "Workflow completed with warnings ($summary)",
                        runRequestId = null,
                        executionJob = null,
                    )
                }
                logger.info { "Workflow execution completed successfully" }
            }
            result.onFailure { e ->
                updateEntry(tabId) {
                    // e.g. one failed worker gives "Finished — 1 worker failed (see logs)" with no
                    // tab error; no failed worker puts the exception message in the error.
                    val failed = it.workerStates.values.count { state -> state.status == WorkerStatus.FAILED }
                    // With failed workers the details stay in their logs; otherwise the failure is
                    // the tab's error.
                    it.copy(
                        isRunning = false,
                        executionState = WorkflowExecutionState.Failed(e.message ?: "Unknown error"),
                        workflowError = if (failed > 0) null else e.message,
                        statusMessage = if (failed > 0) {
                            "Finished — $failed worker${if (failed == 1) "" else "s"} failed (see logs)"
                        } else {
                            "Workflow execution failed"
                        },
                        runRequestId = null,
                        executionJob = null,
                    )
                }
                reportRunError(workflow, e, e.message)
                logger.error(e) { "Workflow execution failed" }
            }
            // Forced, so the history shows the run that just ended.
            refreshWorkflow(tabId, force = true)
        } catch (e: CancellationException) {
            // Cancellation resets the tab to NotStarted and reports no error.
            updateEntry(tabId) {
                it.copy(
                    isRunning = false,
                    executionState = WorkflowExecutionState.NotStarted,
                    statusMessage = "Workflow stopped by user",
                    runRequestId = null,
                    executionJob = null,
                )
            }
            refreshWorkflow(tabId, force = true)
            logger.info { "Workflow execution cancelled by user" }
        } catch (e: Throwable) {
            val errorMsg = "${e::class.simpleName}: ${e.message ?: "Unknown error"}"
            updateEntry(tabId) {
                it.copy(
                    isRunning = false,
                    executionState = WorkflowExecutionState.Failed(errorMsg),
                    workflowError = errorMsg,
                    statusMessage = "Error during execution",
                    runRequestId = null,
                    executionJob = null,
                )
            }
            reportRunError(workflow, e, errorMsg)
            logger.error(e) { "Error during workflow execution: $errorMsg" }
        }
    }

    /**
     * Tracks the error event and captures the exception with the same properties.
     */
    private fun reportRunError(workflow: Workflow, error: Throwable, message: String?) {
        val properties = AnalyticsBuckets.forWorkflow(workflow) + mapOf(
            AnalyticsKey.SCREEN.withValue("workflow_manager"),
            AnalyticsKey.ERROR_CATEGORY.withValue("workflow_run"),
            AnalyticsKey.ERROR_TYPE.withValue(error::class.simpleName),
            AnalyticsKey.ERROR_MESSAGE_SANITIZED.withValue(message),
        )
        analytics.track(AnalyticsEvent.ERROR_REPORTED, properties)
        analytics.captureException(error, properties, AnalyticsEvent.ERROR_REPORTED)
    }

    /**
     * The first plugin load error of workflow, or null when no load failed.
     */
    private suspend fun predictRunSummary(workflow: Workflow): String? {
        return loadWorkflowPlugins(listOf(workflow)).firstOrNull()
    }


    /**
     * Load the worker plugins required by [workflows] that are not registered yet.
     * Returns one message per plugin that could not be loaded.
     */
    private suspend fun loadWorkflowPlugins(workflows: List<Workflow>): List<String> {
        // Loads are attempted one after another; every failure is collected, so one bad plugin
        // does not stop the others.
        val failures = mutableListOf<String>()
        // Type ids are made canonical first; ids without a version are skipped, and each runtime
        // id is handled at most once per call.
        val requestedRuntimeIds = workflows
            .flatMap { it.workers }
            .mapNotNull { WorkerVersionKey.parseRuntimeId(WorkerIdResolver.canonicalRuntimeId(it.workerTypeId)) }
            .distinctBy { it.runtimeId }

        requestedRuntimeIds.forEach { workerKey ->
            val runtimeId = workerKey.runtimeId
            // Skipped only when the type is registered and an executor exists; either one missing
            // triggers a load.
            if (workerTypeRegistry.find(runtimeId) != null && workflowUseCase.executorRegistry.contains(runtimeId)) {
                return@forEach
            }

            when (val result = pluginManager.loadPackageVersion(workerKey.pluginId, workerKey.versionNumber)) {
                is WorkerPluginLoadResult.Success,
                is WorkerPluginLoadResult.AlreadyLoaded -> Unit
                is WorkerPluginLoadResult.Failure -> failures.add(
                    "Failed to load ${workerKey.pluginId} ${workerKey.label}: ${result.message}",
                )
                is WorkerPluginLoadResult.IncompatibleSdk -> failures.add(
                    "Cannot load ${workerKey.pluginId} ${workerKey.label}: " +
                        "requires SDK ${result.requiredSdk}, app has ${result.currentSdk}",
                )
            }
        }

        return failures
    }

    /**
     * Clear the logs kept for [workflowId] in the current project.
     */
    private fun refreshRun(workflowId: String) {
        val projectId = uiState.value.currentProject?.id
        logRepository.clearLogs(workflowId, projectId)
    }

    /**
     * Stop the running execution of the selected workflow:
     * 1. Asks the coordinator to stop the run, or cancels the execution job when there is no run request
     * 2. Marks running workers as cancelled, or as failed when the worker did not stop
     * 3. Updates the tab's execution state and status message
     * */
    fun stopExecution() {
        // Stops only a run whose job this view model holds; runs shown from the coordinator or an
        // agent have no active executionJob and are not stopped here.
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val currentState = uiState.value.workflowTabs[workflowId] ?: return
        val job = currentState.executionJob

        if (job != null && job.isActive) {
            logger.info { stoppingExecutionMessage() }
            analytics.track(
                event = AnalyticsEvent.WORKFLOW_RUN_CANCEL_CLICKED,
                properties = AnalyticsBuckets.workflowBuckets(currentState.workflow) +
                    mapOf(AnalyticsKey.SOURCE.text("stop_button")),
            )

            viewModelScope.launch {
                try {
                    updateEntry(workflowId) { stopping ->
                        stopping.copy(statusMessage = "Stopping workflow...")
                    }

                    // Read from the tab state captured when stop was requested.
                    val requestId = currentState.runRequestId
                    // With a request id the coordinator is asked to cancel and the job gets up to
                    // 31 seconds to end; without one the job is cancelled and joined directly.
                    val orchestratorStopped = if (requestId != null) {
                        workflowStore2.cancelRun(requestId)
                        // A timeout (null) counts as not stopped.
                        val result = withTimeoutOrNull(31_000L) {
                            job.join()
                            false
                        }
                        // e.g. the job ends after 3 s: result false, stopped; still running after
                        // 31 s: result null, not stopped.
                        result == false
                    } else {
                        job.cancelAndJoin()
                        true
                    }

                    val finalStatus = requestId?.let { id ->
                        workflowStore2.snapshot(id)?.status
                    }
                    // A hung or timed-out final status, or a job that did not end in time, counts
                    // as worker code still running.
                    val executorStillRunning =
                        finalStatus == CoordinatedRunStatus.HUNG ||
                        finalStatus == CoordinatedRunStatus.TIMED_OUT ||
                        !orchestratorStopped

                    // Running workers become FAILED when the executor is still running, else
                    // CANCELLED; workers in any other status keep it.
                    updateEntry(workflowId) { finished ->
                        val cancelledWorkers = finished.workerStates.mapValues { (_, workerState) ->
                            if (workerState.status == WorkerStatus.RUNNING) {
                                workerState.copy(
                                    status = if (executorStillRunning) {
                                        WorkerStatus.FAILED
                                    } else {
                                        WorkerStatus.CANCELLED
                                    },
                                )
                            } else {
                                workerState
                            }
                        }
                        finished.copy(
                            workerStates = cancelledWorkers,
                            isRunning = false,
                            executionState = if (executorStillRunning) {
                                WorkflowExecutionState.Failed(
                                    "Worker code did not stop. Restart Ipek before running this workflow again.",
                                )
                            } else {
                                WorkflowExecutionState.NotStarted
                            },
                            statusMessage = if (executorStillRunning) {
                                "Worker did not stop — restart Ipek"
                            } else {
                                "Workflow stopped by user"
                            },
                            runRequestId = null,
                            executionJob = null,
                        )
                    }
                    // The file tree reloads and a forced refresh selects the newest run.
                    fileTreeController.reload()
                    refreshSelectedWorkflow(force = true)

                    if (executorStillRunning) {
                        logger.error { "Workflow worker did not cooperate with cancellation" }
                    } else {
                        logger.info { "Workflow execution stopped successfully" }
                    }
                } catch (e: Exception) {
                    logger.error(e) { "Error while stopping workflow" }

                    // A failure while stopping still marks the tab as not running and drops its
                    // job; runRequestId is left as it was.
                    updateEntry(workflowId) { failed ->
                        failed.copy(
                            isRunning = false,
                            executionState = WorkflowExecutionState.Failed(
                                "Stop failed: ${e.message}",
                            ),
                            statusMessage = "Error stopping workflow",
                            executionJob = null,
                        )
                    }
                    fileTreeController.reload()
                }
            }
        } else {
            logger.warn { noActiveExecutionMessage() }
        }
    }

    /**
     * Apply execution state updates from the workflow use case to the correct workflow tab.
     *
     * @param renderWorkflow When `true`, a [WorkflowExecutionState.RunStarted] also passes its run path
     *   to the run history store.
     */
    private fun handleExecutionState(
        workflowId: String,
        state: WorkflowExecutionState,
        renderWorkflow: Boolean,
    ) {
        // Events for a workflow without a tab are dropped.
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        when (state) {
            is WorkflowExecutionState.RunStarted -> {
                // The refresh selects the newest run, so the started run is shown.
                refreshWorkflow(workflowId, renderWorkflow)
                updateEntry(workflowId) { applyRunStarted(state, it) }
                logger.info { runStartedMessage(state) }
            }
            is WorkflowExecutionState.Running -> {
                val currentWorkerId = state.currentWorkerId
                val workerName = tab.workflow.workers
                    .firstOrNull { it.id == currentWorkerId }
                    ?.effectiveDisplayName ?: currentWorkerId
                updateEntry(workflowId) { applyWorkerRunning(currentWorkerId, state, workerName, it) }
                // Worker start and end events each queue a history refresh; refreshWorkflow merges
                // them while one is running.
                refreshWorkflow(workflowId)
                logger.info { workerStartedMessage(currentWorkerId) }
            }
            is WorkflowExecutionState.WorkerActivityChanged -> {
                updateEntry(workflowId) { applyWorkerActivity(state, it) }
            }
            is WorkflowExecutionState.WorkerItemsChanged -> {
                updateEntry(workflowId) { applyWorkerItems(state, it) }
            }
            is WorkflowExecutionState.WorkerCompleted -> {
                val workerId = state.workerId
                val workerName = tab.workflow.workers
                    .firstOrNull { it.id == workerId }
                    ?.effectiveDisplayName ?: workerId
                updateEntry(workflowId) { applyWorkerCompleted(workerId, state, it) }
                refreshWorkflow(workflowId)
                logger.info { workerCompletedMessage(workerId) }
            }
            is WorkflowExecutionState.WorkerPartialSuccess -> {
                val workerId = state.workerId
                val workerName = tab.workflow.workers
                    .firstOrNull { it.id == workerId }
                    ?.effectiveDisplayName ?: workerId
                updateEntry(workflowId) { applyWorkerPartialSuccess(workerId, state, workerName, it) }
                refreshWorkflow(workflowId)
                logger.warn { workerPartialSuccessMessage(workerId, state) }
            }
            is WorkflowExecutionState.WorkerFailed -> {
                val workerId = state.workerId
                val workerName = tab.workflow.workers
                    .firstOrNull { it.id == workerId }
                    ?.effectiveDisplayName ?: workerId
                updateEntry(workflowId) { withWorkerFailed(workerId, state, it) }
                refreshWorkflow(workflowId)
                logger.error { workerFailedMessage(workerId, state) }
            }
            else -> {
                // Any other state only becomes the tab's execution state; worker states are not
                // touched.
                updateEntry(workflowId) { withExecutionState(state, it) }
            }
        }
    }




    private var eventCollectionJob: Job? = null


    /**
     * Local time of day used in worker failure log lines.
     */
    private fun currentTimestamp(): String =
        java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss"))

    /**
     * Applies transform inside uiState.update; a workflow without a tab leaves the state as it is,
     * so late results for a closed or deleted workflow are dropped. update may run the lambda more
     * than once when writes race, so transforms must not have side effects.
     */
    private fun updateEntry(workflowId: String, transform: (WorkflowTabState) -> WorkflowTabState) {
        uiState.update { state ->
            val tab = state.workflowTabs[workflowId] ?: return@update state
            val next = state.copy(workflowTabs = state.workflowTabs + (workflowId to transform(tab)))
            next
        }
    }

    /** Transform the entry for the *selected* tab, if one is open. */
    private fun updateSelected(transform: (WorkflowTabState) -> WorkflowTabState) {
        updateEntry(uiState.value.selectedWorkflowId ?: return, transform)
    }

    fun clearError() {
        updateSelected { s -> withoutExecutionError(s) }
    }

    /**
     * Shows msg as the selected tab's status message, not as its error; many user notices in this
     * class go through it.
     */
    private fun loadWorkflowPath(msg: String) {
        updateSelected { s ->
            val tab = s.copy(statusMessage = msg)
            tab
        }
    }

    private fun warnWorkflowRunning() {
        loadWorkflowPath("Workflow is running — stop it before adding.")
    }

    /** Applies [transform] to the selected workflow in storage; skipped while it runs if [refresh]. */
    private fun mutateWorkflow(
        refresh: Boolean,
        statusMessage: String,
        logMessage: String,
        showStatus: Boolean = true,
        transform: (Workflow) -> Workflow,
    ) {
        // The workflow id is captured now and the update runs later, so the edit lands on the
        // workflow that was selected at the call.
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val state = uiState.value.workflowTabs[workflowId] ?: return
        val store = workflowRepository ?: return
        // refresh false lets the edit through while running; the primary-output edits use that.
        if (refresh && state.isRunning) return
        viewModelScope.launch {
            // A storage error is shown as the selected tab's error; a null result ends without a
            // message.
            val updated = try {
                store.updateWorkflow(workflowId, transform)
            } catch (ex: Throwable) {
                showErrorOnSelectedTab(ex.message ?: ex.toString())
                return@launch
            } ?: return@launch
            // showStatus false keeps the previous status message; the drag moves pass false.
            updateEntry(workflowId) { tab ->
                val next = withSavedWorkflow(updated, tab)
                if (showStatus) next.copy(statusMessage = statusMessage) else next
            }
            logger.info { logMessage }
        }
    }

    fun addControl(
        workerId: String,
        targetAreaId: String = "my_workers",
    ) {
        // Resolve to the canonical runtime id.
        val canonicalWorkerId = com.quameren.desktop.workerplugins.identity.WorkerIdResolver
            .canonicalRuntimeId(workerId)
        // Refused with a status message while the tab runs.
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val state = uiState.value.workflowTabs[workflowId] ?: return
        val workflow = state.workflow
        val store = workflowRepository ?: return
        if (state.isRunning) {
            warnWorkflowRunning()
            return
        }
        viewModelScope.launch {
            // A package version is loaded on demand, so one not registered yet is loaded before
            // its worker is placed; a failed load adds nothing.
            val versionKey = WorkerVersionKey.parseRuntimeId(canonicalWorkerId)
            if (versionKey != null && workerTypeRegistry.find(canonicalWorkerId) == null) {
                when (val result = pluginManager.loadPackageVersion(versionKey.pluginId, versionKey.versionNumber)) {
                    is WorkerPluginLoadResult.Success,
                    is WorkerPluginLoadResult.AlreadyLoaded -> Unit
                    is WorkerPluginLoadResult.Failure -> {
                        showErrorOnSelectedTab("Failed to load ${versionKey.pluginId} ${versionKey.label}: ${result.message}")
                        return@launch
                    }
                    is WorkerPluginLoadResult.IncompatibleSdk -> {
                        showErrorOnSelectedTab(
                            "Worker ${versionKey.pluginId} ${versionKey.label} requires SDK ${result.requiredSdk}, " +
                                "but this app provides ${result.currentSdk}.",
                        )
                        return@launch
                    }
                }
            }
            // Stays null when addWorkerInside finds no registered type; the stored workflow is
            // then returned unchanged.
            var newId: String? = null
            val updated = try {
                store.updateWorkflow(workflowId) { current ->
                    val (next, id) = addWorkerInside(
                        target = current,
                        workerId = canonicalWorkerId,
                        targetAreaId = targetAreaId
                    ) ?: return@updateWorkflow current
                    newId = id
                    next
                }
            } catch (ex: Throwable) {
                showErrorOnSelectedTab(ex.message ?: "Could not add this worker.")
                return@launch
            } ?: return@launch
            // No id means the type was unknown, and nothing is shown.
            val addedId = newId ?: return@launch
            // The status shows the canonical type id after a plus sign.
            updateEntry(workflowId) { withSavedWorkflow(updated, it.copy(statusMessage = "+ $canonicalWorkerId")) }
            analytics.track(
                AnalyticsEvent.WORKER_ADDED,
                AnalyticsBuckets.workerProperties(updated, addedId) +
                        mapOf(AnalyticsKey.WORKFLOW_ID.withValue(updated.id)),
            )
            logger.info { "Added worker: $canonicalWorkerId to ${workflow.name} as $addedId" }
        }
    }

    /**
     * Adds an instance of the registered worker type [workerId] to [target], at the canvas center,
     * with an output folder no other worker uses. Null when no such type is registered.
     */
    private fun addWorkerInside(target: Workflow, workerId: String, targetAreaId: String): Pair<Workflow, String>? {
        // With a known camera center the worker is placed near it; otherwise the workflow's own
        // default applies.
        val type = workerTypeRegistry.find(workerId) ?: return null
        val folder = ArtifactPinner.resolveFolderName(type.displayName, workerId, target.workers)
        val instance = WorkerInstance(workerTypeId = workerId, config = WorkerConfig(outputFolderName = folder))
        val added = target.copy(workers = target.workers + instance)
        val placed = centeredWorkerPosition()?.let { added.updateWorkerCanvasPosition(instance.id, it) } ?: added
        return placed to instance.id
    }

    /**
     * Removes worker node [workerId] from the canvas workflow. Ignored while the workflow is running.
     */
    fun removeWorker(workerId: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val state = uiState.value.workflowTabs[workflowId] ?: return
        val workflow = state.workflow
        val store = workflowRepository ?: return
        if (state.isRunning) return
        viewModelScope.launch {
            var removed: com.quameren.desktop.domain.models.builder.WorkerInstance? = null
            val updated = try {
                store.updateWorkflow(workflowId) { current ->
                    // An unknown id leaves the workflow unchanged.
                    val worker = current.workers.firstOrNull { it.id == workerId } ?: return@updateWorkflow current
                    removed = worker
                    current.deleteWorker(workerId)
                }
            } catch (ex: Throwable) {
                showErrorOnSelectedTab(ex.message ?: "Could not remove this worker.")
                return@launch
            } ?: return@launch
            // Stays null when the worker was already gone, and nothing is shown.
            val worker = removed ?: return@launch
            // A workflow that still lists the worker after the update counts as not removed.
            if (updated.workers.any { it.id == workerId }) return@launch
            updateEntry(workflowId) { tab ->
                tab.copy(
                    workflow = updated,
                    executableWorkflow = updated,
                    workerStates = tab.workerStates - workerId,
                    statusMessage = "Worker removed: ${worker.effectiveDisplayName}",
                )
            }
            // Analytics use the workflow captured before the removal, so the removed worker's
            // properties can still be read.
            analytics.track(
                AnalyticsEvent.WORKER_REMOVED,
                AnalyticsBuckets.workerProperties(workflow, workerId) + mapOf(AnalyticsKey.WORKFLOW_ID.withValue(workflow.id)),
            )
            logger.info { "Deleted worker: $workerId" }
        }
    }

    /**
     * The connection edits here all pass refresh true, so they are refused while the workflow
     * runs.
     */
    fun addConnection(outputWorkerId: String, outPortId: String, inputWorkerId: String, inputPortId: String) =
        mutateWorkflow(
            refresh = true,
            statusMessage = "Connection added",
            logMessage = "Added port connection: $outputWorkerId.$outPortId -> $inputWorkerId.$inputPortId"
        ) {
            withConnectionAdded(outputWorkerId, outPortId, inputWorkerId, inputPortId, it)
        }

    fun removeConnection(outWorkerId: String, outputPortId: String, targetWorkerId: String, inputPortId: String) =
        mutateWorkflow(
            true,
            "Connection removed",
            "Removed port connection: $outWorkerId.$outputPortId -> $targetWorkerId.$inputPortId",
        ) {
            withConnectionRemoved(outWorkerId, outputPortId, targetWorkerId, inputPortId, it)
        }

    fun removeInputBinding(inboundWorkerId: String, inputPortId: String) =
        mutateWorkflow(
            true,
            "Input binding removed",
            "Removed input binding: $inboundWorkerId.$inputPortId"
        ) {
            withInputBindingRemoved(inboundWorkerId, inputPortId, it)
        }

    /** Removes an item from the current canvas. */
    fun removeCanvasItem(itemId: String) =
        mutateWorkflow(
            true,
            "Canvas item removed",
            "Removed canvas item: $itemId"
        ) { withCanvasItemRemoved(itemId, it) }

    /** Returns the stored viewport for [workflow], seeding from the saved workflow. */
    fun getViewport(workflow: Workflow): CanvasViewport {
        // A saved camera center seeds the pending position only when none is pending, so an
        // unsaved camera move is not overwritten.
        workflow.canvasCameraCenter?.let { saved ->
            canvasPositions.putIfAbsent(workflow.id, saved)
        }
        // Created once per workflow id; later changes to the saved workflow do not replace it
        // until a project open clears the map.
        return viewports.getOrPut(workflow.id) {
            CanvasViewport(
                zoom = workflow.canvasZoom,
                cameraCenter = workflow.canvasCameraCenter,
            )
        }
    }

    /**
     * Keeps the center in memory and schedules the save; nothing is stored right away.
     */
    fun updateCameraCenter(x: Float, y: Float) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        canvasPositions[workflowId] = CanvasPosition(x, y)
        scheduleSave(workflowId)
    }

    /** Debounced, latest-wins save of the camera center. */
    private fun scheduleSave(workflowId: String) {
        // e.g. centers set at 0, 200 and 400 ms give one save, about 600 ms after the last.
        runJobs.remove(workflowId)?.cancel()
        runJobs[workflowId] = viewModelScope.launch {
            delay(600)
            persistCameraCenter(workflowId)
        }
    }

    private suspend fun persistCameraCenter(workflowId: String) {
        val store = workflowRepository ?: return
        // The zoom comes from the viewport object, so only a created viewport contributes one.
        val pos = canvasPositions[workflowId]
        val zoom = viewports[workflowId]?.zoom
        // Records whether the stored workflow was changed.
        var renamed = false
        val updated = store.updateWorkflow(workflowId) { wf ->
            // Idempotent: skip the save (returns the unchanged object) if placement matches.
            if (wf.canvasCameraCenter == pos && (zoom == null || wf.canvasZoom == zoom)) {
                wf
            } else {
                renamed = true
                wf.copy(
                    canvasCameraCenter = pos ?: wf.canvasCameraCenter,
                    canvasZoom = zoom ?: wf.canvasZoom
                )
            }
        } ?: return // no workflow — nothing to persist.
        // An unchanged placement leaves the tab as it is.
        if (!renamed) return
        updateEntry(workflowId) { t -> withSavedWorkflow(updated, t) }
    }

    /** Camera center of the selected workflow (pending in-memory value, else the saved one). */
    private fun currentCameraCenter(): CanvasPosition? {
        val workflowId = uiState.value.selectedWorkflowId ?: return null
        return canvasPositions[workflowId] ?: (uiState.value.workflowTabs[workflowId]?.workflow?.canvasCameraCenter)
    }


    fun moveCanvasItem(itemId: String, x: Float, y: Float) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val workflowIdNN = workflowId
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            mapOf(
                AnalyticsKey.WORKFLOW_ID to workflowIdNN,
                AnalyticsKey.ACTION_ID to "move_canvas_item",
                AnalyticsKey.ITEM_ID to itemId
            )
        )
        // The pinned artifact named by itemId, if any, is placed only when the canvas has no item
        // with that id yet.
        val artifact = uiState.value.workflowTabs[workflowIdNN]?.pinnedArtifacts?.firstOrNull { it.id == itemId }
        mutateWorkflow(refresh = true, "Canvas item moved", "Moved canvas item $itemId to ($x, $y)", false) { workflow ->
            withPinnedArtifactPlaced(x, y, itemId, artifact, workflow)
        }
    }

    fun moveBoundSource(workerId: String, portId: String, isMultiFile: Boolean, path: String, x: Float, y: Float) {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            getRunInputsForId(workerId) + mapOf(AnalyticsKey.ACTION_ID to "move_bound_source")
        )
        mutateWorkflow(refresh = true, "Canvas item moved", "Moved bound source $path of $workerId.$portId to ($x, $y)", false) { workflow ->
            withBoundSourcePlaced(workerId, portId, isMultiFile, path, x, y, workflow)
        }
    }

    /**
     * A run node with a worker id uses that worker's analytics properties, else the selected
     * workflow's.
     */
    fun moveRunCanvasItem(item: CanvasNode, x: Float, y: Float) {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            (item.workerId?.let(::getRunInputsForId) ?: buildRunInputs()) + mapOf(
                AnalyticsKey.ACTION_ID to "move_run_canvas_item",
                AnalyticsKey.WORKFLOW_RUN_ID to item.runId,
                AnalyticsKey.ITEM_ID to item.layoutKey
            )
        )
        mutateWorkflow(refresh = true, "Run canvas item moved", "Moved run canvas item ${item.runId}/${item.layoutKey} to ($x, $y)", false) { workflow ->
            withRunNodePlaced(item, x, y, workflow)
        }
    }

    fun moveRunOutput(runId: String, workerId: String, portId: String, x: Float, y: Float) {
        val tab = uiState.value.selectedWorkflowId?.let(uiState.value.workflowTabs::get)
        // The port label comes from the cached run manifest; when none is found the port id is
        // passed in its place.
        val outputPortLabel = tab?.runManifests
            ?.firstOrNull { it.runId == runId }
            ?.outputManifests
            ?.firstOrNull { it.workerId == workerId }
            ?.outputsByPort
            ?.get(portId)
            ?.outputPortLabel
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            getRunInputsForId(workerId) + mapOf(
                AnalyticsKey.ACTION_ID to "move_run_output",
                AnalyticsKey.WORKFLOW_RUN_ID to runId,
                AnalyticsKey.OUTPUT_PORT_ID to portId
            )
        )
        mutateWorkflow(refresh = true, "Run output moved", "Moved run output $runId/$workerId.$portId to ($x, $y)", false) { workflow ->
            withOutputArtifactPlaced(runId, workerId, portId, outputPortLabel ?: portId, x, y, workflow)
        }
    }

    fun moveWorker(workerId: String, x: Float, y: Float) {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            getRunInputsForId(workerId) + mapOf(AnalyticsKey.ACTION_ID to "move_worker")
        )
        mutateWorkflow(refresh = true, "Worker moved", "Moved worker $workerId to ($x, $y)", false) { workflow ->
            withWorkerMoved(workerId, x, y, workflow)
        }
    }

    fun changeCanvasZoom(zoom: Float) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val workflowIdNN = workflowId
        // e.g. 3.0 becomes 2.0 and 0.1 becomes 0.4; a missing viewport is created with the pending
        // camera center.
        val clampedZoom = zoom.coerceIn(0.4f, 2.0f)
        val viewport = viewports.getOrPut(workflowIdNN) {
            CanvasViewport(
                clampedZoom,
                canvasPositions[workflowIdNN]
            )
        }
        viewport.setZoom(clampedZoom)
        if (shouldLogZoomChange(workflowIdNN)) {
            analytics.track(
                AnalyticsEvent.CANVAS_ACTION_CLICKED,
                mapOf(
                    AnalyticsKey.WORKFLOW_ID to workflowIdNN,
                    AnalyticsKey.ACTION_ID to "change_canvas_zoom"
                )
            )
        }
        // The zoom is saved with the debounced camera save, reading it from the viewport.
        scheduleSave(workflowIdNN)
    }

    // Allows at most one zoom analytics event per workflow every two seconds.
    private fun shouldLogZoomChange(workflowId: String): Boolean {
        // e.g. zooms at t, t+1500 and t+2100 ms log at t and t+2100; a workflow never logged reads
        // 0, so its first zoom logs.
        val now = System.currentTimeMillis()
        val lastLoggedAt = lastZoomLogTimes[workflowId] ?: 0L
        if (now - lastLoggedAt < 2_000L) {
            return false
        }
        lastZoomLogTimes[workflowId] = now
        return true
    }

    fun markPrimaryOutput(workerId: String, portId: String?) {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            getRunInputsForId(workerId) + mapOf(
                AnalyticsKey.ACTION_ID to "mark_primary_output"
            )
        )
        // A null portId marks the worker as a whole; the log line then has no port suffix.
        val selector = portId?.let { ".$it" }.orEmpty()
        mutateWorkflow(refresh = false, "Marked as workflow result", "Marked primary output: $workerId$selector") { workflow ->
            withPrimaryOutput(workerId, portId, workflow)
        }
    }

    fun clearPrimaryOutput() {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            buildRunInputs() + mapOf(AnalyticsKey.ACTION_ID to "clear_primary_output")
        )
        mutateWorkflow(refresh = false, "Workflow result reset to the last step", "Cleared explicit primary output") { workflow ->
            withoutPrimaryOutput(workflow)
        }
    }

    fun assignRunStart(workerId: String) {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            getRunInputsForId(workerId) + mapOf(AnalyticsKey.ACTION_ID to "assign_run_start")
        )
        mutateWorkflow(refresh = true, "Run start assigned", "Assigned run start to worker: $workerId") { workflow ->
            withWorkerRunStart(workerId, workflow)
        }
    }

    fun resetRunStart() {
        analytics.track(
            AnalyticsEvent.CANVAS_ACTION_CLICKED,
            buildRunInputs() + mapOf(AnalyticsKey.ACTION_ID to "use_workflow_start")
        )
        mutateWorkflow(refresh = true, "Run start reset to root workers", "Reset run start to workflow roots") { workflow ->
            withWorkflowRunStart(workflow)
        }
    }

    fun bindInputFile(workerId: String, portId: String, filePath: String) {
        bindInputFiles(workerId, portId, listOf(filePath))
    }

    fun bindInputFiles(workerId: String, portId: String, filePaths: List<String>) {
        // Blank and duplicate paths are dropped, e.g. [a, "", a, b] binds [a, b]; one analytics
        // event is tracked per remaining file.
        val filePathList = filePaths.filter { it.isNotBlank() }.distinct()
        if (filePathList.isEmpty()) return
        filePathList.forEach { filePath ->
            analytics.track(
                AnalyticsEvent.INPUT_FILE_ADDED,
                AnalyticsBuckets.forFile(File(filePath)) +
                    getRunInputsForId(workerId) +
                    mapOf(
                        AnalyticsKey.INPUT_PORT_ID to portId,
                        AnalyticsKey.SOURCE to "input_binding"
                    )
            )
        }
        val title = if (filePathList.size == 1) "File bound to input" else "Files bound to input"
        mutateWorkflow(
            refresh = true,
            title,
            "Bound ${filePathList.size} file source(s) to input: $workerId.$portId"
        ) { workflow ->
            withUserFiles(workerId, portId, filePathList, workflow)
        }
    }

    // Camera center shifted up and left by half of a worker card.
    private fun centeredWorkerPosition(): CanvasPosition? =
        currentCameraCenter()?.let { CanvasPosition(it.x - 180.0f, it.y - 165.0f) }

    // Camera center shifted up and left by half of a source card.
    private fun centeredSourcePosition(): CanvasPosition? =
        currentCameraCenter()?.let { CanvasPosition(it.x - 140.0f, it.y - 62.0f) }

    /**
     * The file is placed near the camera center, or at the workflow's default position when no
     * center is known.
     */
    fun addStaticFile(path: String) {
        analytics.track(
            AnalyticsEvent.INPUT_FILE_ADDED,
            AnalyticsBuckets.forFile(File(path)) +
                buildRunInputs() +
                mapOf(AnalyticsKey.SOURCE to "canvas_static_file")
        )
        mutateWorkflow(true, "File added to canvas", "Added static file to canvas: $path") { workflow ->
            withStaticFile(path, workflow)
        }
    }

    fun addStaticFolder(path: String) {
        analytics.track(
            AnalyticsEvent.INPUT_FOLDER_ADDED,
            mapOf(
                AnalyticsKey.FILENAME to File(path).name,
                AnalyticsKey.SOURCE to "canvas_static_folder"
            ) + buildRunInputs()
        )
        mutateWorkflow(true, "Folder added to canvas", "Added static folder to canvas: $path") { workflow ->
            withStaticFolder(path, workflow)
        }
    }

    fun addDroppedSources(paths: List<String>, x: Float?, y: Float?) {
        if (paths.isEmpty()) return
        val filenames = paths.map { File(it).name }
        analytics.track(
            AnalyticsEvent.CANVAS_SOURCES_DROPPED,
            buildRunInputs() + mapOf(
                AnalyticsKey.SOURCE_COUNT_BUCKET to AnalyticsBuckets.forCount(paths.size),
                AnalyticsKey.FILENAMES to filenames
            )
        )
        // activeWorkflowId is the project folder path, which becomes the folder sources are copied
        // into.
        val workflowId = activeWorkflowId ?: return
        val selectedId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[selectedId]
        // A drop onto a running workflow is ignored after its analytics event.
        if (tab?.isRunning == true) {
            return
        }
        viewModelScope.launch {
            addDroppedSourcesCoroutine(workflowId, paths, x, y)
        }
    }

    /**
     * Puts the dropped [paths] on the canvas of the selected tab as file or folder sources, copying
     * those outside the project folder [projectPath] into it first. With a drop point the sources
     * are placed there, one below another; otherwise at the canvas center.
     */
    private suspend fun addDroppedSourcesCoroutine(projectPath: String, paths: List<String>, x: Float?, y: Float?) {
        val projectDir = File(projectPath)
        val resolved = withContext(dispatcher) {
            // Sources that are missing or fail to copy are skipped; a message is shown only when
            // none resolves.
            paths.mapNotNull { resolveDroppedSource(File(it), projectDir) }
        }
        if (resolved.isEmpty()) {
            loadWorkflowPath("The dropped files could not be added to the canvas.")
            return
        }
        // Copies into the project show up in the project files panel at once.
        if (resolved.any { it.copiedIntoProject }) fileTreeController.reload()
        // e.g. three sources dropped at (100, 50) land at y 50, 190 and 330.
        val origin = if (x != null && y != null) CanvasPosition(x, y) else centeredSourcePosition()
        mutateWorkflow(
            refresh = true,
            statusMessage = if (resolved.size == 1) "Source added to canvas" else "${resolved.size} sources added to canvas",
            logMessage = "Added ${resolved.size} dropped source(s) to canvas: ${resolved.joinToString { it.relativePath }}",
        ) { workflow ->
            resolved.foldIndexed(workflow) { index, current, source ->
                current.addCanvasItem(
                    if (source.isDirectory) CanvasItemKind.STATIC_FOLDER else CanvasItemKind.STATIC_FILE,
                    source.relativePath,
                    position = origin?.let { CanvasPosition(it.x, it.y + index * 140f) },
                )
            }
        }
    }

    // Sources outside the project folder are copied into it; the returned path is relative to the project folder.
    private fun resolveDroppedSource(source: File, projectDir: File): ResolvedDroppedSource? {
        // A path that does not exist is skipped.
        if (!source.exists()) {
            return null
        }
        // Canonical paths make a symlinked or relative source count as inside the project when it
        // resolves there.
        val projectPath = projectDir.canonicalFile.toPath()
        val canonicalSource = source.canonicalFile
        val (resolvedFile, imported) = if (canonicalSource.toPath().startsWith(projectPath)) {
            canonicalSource to false
        } else {
            // Outside sources go to the project root under their own name.
            val target = File(projectDir, source.name)
            // An existing file or folder with that name is not overwritten; it is used as the
            // source.
            if (!target.exists()) {
                try {
                    if (source.isDirectory) {
                        source.copyRecursively(target, overwrite = false)
                    } else {
                        source.copyTo(target, overwrite = false)
                    }
                } catch (e: Exception) {
                    logger.warn { copyDroppedSourceFailedMessage(e) }
                    return null
                }
            }
            target.canonicalFile to true
        }
        val relativePath = try {
            projectPath.relativize(resolvedFile.toPath()).toString().replace('\\', '/')
        } catch (e: Exception) {
            // A path that cannot be made relative, e.g. on another drive, is kept absolute, with
            // forward slashes.
            resolvedFile.absolutePath.replace('\\', '/')
        }
        return ResolvedDroppedSource(relativePath, resolvedFile.isDirectory, imported)
    }


    /**
 * # WorkflowManagerViewModel
 *
 * Desktop ViewModel for the workflow builder screen. It holds the state of the open workflow tabs,
 * binds files, folders and pinned artifacts to workflow inputs, and opens run reports.
 */

  private val activeWorkflowId: String? get() = uiState.value.currentProject?.folderPath

  public fun bindFolder(workflowId: String, portId: String, folder: String) {
    bindFolders(workflowId, portId, listOf(folder))
  }

  /**
   * Same filtering as bindInputFiles, but one analytics event covers all folders.
   */
  public fun bindFolders(workflowId: String, portId: String, folders: List<String>) {
    val uniqueFolders = folders.filter { it.isNotBlank() }.distinct()
    if (uniqueFolders.isEmpty()) return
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
      refresh = true,
      statusMessage = if (uniqueFolders.size == 1) "Folder bound to input" else "Folders bound to input",
      logMessage = "Bound ${uniqueFolders.size} folder source(s) to input: $workflowId.$portId",
    ) { wf ->
      withUserFolders(workflowId, portId, uniqueFolders, wf)
    }
  }

  /**
   * Only pinned artifacts present on the selected tab are bound, deduplicated by id, and unknown
   * ids are ignored; nothing happens when files, folders and artifacts are all empty after
   * filtering.
   */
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
    val pinnedToBind =
      uiState.value.workflowTabs[activeId]
        ?.pinnedArtifacts
        ?.filter { it.id in pinnedArtifactIds }
        ?.distinctBy { it.id }
        .orEmpty()
    val totalCount = uniqueFiles.size + uniqueFolders.size + pinnedToBind.size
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
      refresh = true,
      statusMessage = "Mixed sources bound to input",
      logMessage = "Bound $totalCount mixed source(s) to input: $workflowId.$portId",
    ) { wf ->
      withMixedSources(workflowId, portId, uniqueFiles, uniqueFolders, pinnedToBind, wf)
    }
  }

  /**
   * Same filtering as bindMixedInput, but the sources go to appendDirectInputSources instead of
   * bindMixedSources.
   */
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
    mutateWorkflow(
      refresh = true,
      statusMessage = if (totalCount == 1) "Source linked to input" else "Sources linked to input",
      logMessage = "Appended $totalCount direct source(s) to input: $workflowId.$portId",
    ) { wf ->
      withDirectInputSourcesAppended(workflowId, portId, uniqueFiles, uniqueFolders, pinnedToAppend, wf)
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
    // At least a path, a name or an artifact ref is needed to tell which source to remove.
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
      refresh = true,
      statusMessage = "Source unlinked",
      logMessage = "Removed one direct source from input: $workflowId.$portId",
    ) { wf ->
      withDirectInputSourceRemoved(workflowId, portId, sourcePath, sourceName, resolvedArtifactRef, wf)
    }
  }

  /**
   * A null runId closes the historical log view instead of loading one.
   */
  public fun viewRunReport(runId: String?) {
    analytics.track(
      AnalyticsEvent.RUN_REPORT_VIEWED,
      buildRunInputs() +
        mapOf(AnalyticsKey.WORKFLOW_RUN_ID.of(runId), AnalyticsKey.SOURCE.of("canvas_run_selector")),
    )
    val activeId = uiState.value.selectedWorkflowId ?: return
    openRunLogs(activeId, runId)
  }

  /**
   * Shows run [runId] on the selected workflow's canvas; the history refresh keeps its manifest,
   * and worker logs opened from the canvas are then read from that run.
   */
  fun selectCanvasRun(runId: String) {
    val workflowId = uiState.value.selectedWorkflowId ?: return
    // A blank id is the canvas's "Live workflow" choice: no run is shown.
    updateEntry(workflowId) { it.copy(selectedCanvasRunId = runId.ifBlank { null }) }
    // The refresh keeps or reads the chosen run's manifest, since a visible selection's manifest
    // is always part of the kept history.
    refreshWorkflow(workflowId)
  }

  private fun openRunLogs(workflowId: String, runId: String?) {
    if (runId == null) {
      updateEntry(workflowId) { tab ->
        tab.copy(
            selectedLogRunId = null,
            historicalRunLogs = emptyList(),
          )
      }
      return
    }

    val tab = uiState.value.workflowTabs[workflowId] ?: return
    // The project folder and generation are captured so a result arriving after a project change
    // is dropped.
    val expectedWorkflowId = activeWorkflowId ?: return
    val startGeneration = projectGeneration

    // Logs are emptied and loading shown while the read runs.
    updateEntry(workflowId) { current ->
      current.copy(
          historicalRunLogs = emptyList(),
          runHistoryLoading = true,
        )
    }

    viewModelScope.launch {
      runLogsLoader(startGeneration, this@WorkflowManagerViewModel, expectedWorkflowId, workflowId, tab, runId)
    }
  }

    /**
     * Loads the stored logs of run [runId] into the log viewer of tab [workflowId]. The result is
     * dropped when the project changed or another project folder became active while it loaded.
     */
    private suspend fun runLogsLoader(
        generation: Long,
        viewModel: WorkflowManagerViewModel,
        expectedProjectPath: String,
        workflowId: String,
        tab: WorkflowTabState,
        runId: String,
    ) {
        val loaded = runCatching {
            withContext(dispatcher) {
                // The cached manifest is used when present; otherwise it is read from the
                // workflow's run folder, and a read failure becomes the error shown on the tab.
                val manifest = tab.runManifests.firstOrNull { it.runId == runId }
                    ?: addFileUseCase.readRunManifestById(
                        WorkflowRunStore2(File(expectedProjectPath)).workflowDirectory(tab.workflow),
                        runId,
                    ).getOrThrow()
                addFileUseCase.readLogs(File(manifest.runPath))
            }
        }
        // Cancellation is rethrown rather than shown as a load error.
        loaded.exceptionOrNull()?.let { if (it is CancellationException) throw it }
        if (generation != projectGeneration || activeWorkflowId != expectedProjectPath) return
        viewModel.updateEntry(workflowId) { current ->
            loaded.fold(
                onSuccess = { logs ->
                    current.copy(selectedLogRunId = runId, historicalRunLogs = logs, runHistoryLoading = false)
                },
                onFailure = { error ->
                    current.copy(
                        runHistoryLoading = false,
                        workflowError = error.message ?: "Could not load the logs of $runId.",
                    )
                },
            )
        }
    }

    fun pinOutputArtifacts(
        runId: String,
        workerId: String,
        outputPortId: String,
    ) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        val store = workflowRepository ?: return
        // Only runs with a cached manifest can be pinned from; unknown workers or ports also
        // return quietly.
        val run = tab.runManifests.firstOrNull { manifest -> manifest.runId == runId } ?: return
        val workerManifest = run.outputManifests
            .firstOrNull { manifest -> manifest.workerId == workerId }
            ?: return
        val outputPort = workerManifest.outputsByPort?.get(outputPortId) ?: return
        if (outputPort.artifacts.isEmpty()) {
            loadWorkflowPath("No artifacts available to pin for ${run.runId}/$workerId.$outputPortId")
            return
        }
        viewModelScope.launch {
            // Already pinned refs are read from storage, not the tab, so candidates already pinned
            // are skipped even if the tab is behind.
            val existingRefs = store.findPinnedArtifacts(tab.workflow.id)
                .map { artifact -> artifact.toRef() }
                .toSet()
            val workerName = run.workflowSnapshot.workers.firstOrNull { worker -> worker.id == workerId }?.effectiveDisplayName ?: workerId
            val candidates = ArtifactPinner.buildPinnedArtifacts(
                outputPort.artifacts,
                tab.workflow.id,
                run,
                workerId,
                outputPortId,
                outputPort.outputPortLabel,
                workerName,
            )
            var pinnedCount = 0
            val pinnedArtifactsPersisted = mutableListOf<PinnedArtifact>()
            // e.g. three candidates with one already pinned store two and report "Pinned 2
            // artifacts".
            candidates.forEach { artifact ->
                if (artifact.toRef() !in existingRefs) {
                    store.pinArtifact(artifact)
                    pinnedCount += 1
                    pinnedArtifactsPersisted.add(artifact)
                }
            }
            if (pinnedArtifactsPersisted.isNotEmpty()) {
                var pinnedArtifactsAdded = false
                val updatedWorkflow = store.updateWorkflow(workflowId) { workflow ->
                    var currentWorkflow = workflow
                    pinnedArtifactsPersisted.forEach { artifact ->
                        currentWorkflow = currentWorkflow.upsertPinnedArtifactCanvasItem(artifact)
                    }
                    // Identity check: the canvas changed only if a new workflow instance was produced
                    pinnedArtifactsAdded = currentWorkflow !== workflow
                    currentWorkflow
                }
                if (pinnedArtifactsAdded && updatedWorkflow != null) {
                    updateEntry(workflowId) { current ->
                        current.copy(workflow = updatedWorkflow, executableWorkflow = updatedWorkflow)
                    }
                }
            }
            // The refresh reloads the pinned artifacts onto the tab.
            refreshWorkflow(workflowId)
            analytics.track(
                AnalyticsEvent.ARTIFACT_PINNED,
                buildRunInputs() + mapOf(
                    AnalyticsKey.WORKFLOW_RUN_ID to runId,
                    AnalyticsKey.OUTPUT_PORT_ID to outputPortId,
                    AnalyticsKey.ARTIFACT_COUNT_BUCKET to AnalyticsBuckets.of(pinnedCount),
                ),
            )
            updateEntry(workflowId) {
                it.copy(
                    statusMessage = if (pinnedCount == 0) {
                        "Output artifacts already pinned"
                    } else {
                        "Pinned $pinnedCount artifact${if (pinnedCount == 1) "" else "s"}"
                    },
                )
            }
        }
    }


    fun saveRunOutput(
        runId: String,
        workerId: String,
        outputId: String,
    ) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        val project = uiState.value.currentProject ?: return
        val manifest = tab.runManifests.firstOrNull { it.runId == runId } ?: return
        val outputManifest = manifest.outputManifests.firstOrNull { it.workerId == workerId } ?: return
        val port = outputManifest.outputsByPort?.get(outputId) ?: return
        val artifactPaths = port.artifacts
        if (artifactPaths.isEmpty()) {
            loadWorkflowPath("No artifacts are available to save from this output.")
            return
        }

        val projectDirectory = File(project.folderPath)
        // One artifact suggests its own file name; several suggest a folder named after the port
        // label made file-safe, e.g. label "Out put" gives "Out-put-artifacts".
        val defaultName =
            if (port.artifacts.size == 1) File(port.artifacts.single().path).name
            else "${port.outputPortLabel.replace(Regex("[^a-zA-Z0-9._-]"), "-")}-artifacts"
        val chooser = JFileChooser(projectDirectory).apply {
            dialogTitle = "Save run output to project files"
            selectedFile = File(projectDirectory, defaultName)
            // A single existing file allows only files; anything else also allows folders.
            fileSelectionMode =
                if (artifactPaths.size == 1 && File(artifactPaths.single().path).isFile) JFileChooser.FILES_ONLY
                else JFileChooser.FILES_AND_DIRECTORIES
        }
        if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return
        val target = chooser.selectedFile ?: return

        viewModelScope.launch {
            // The export runs on IO; on success the file tree reloads, and any failure shows as
            // the selected tab's error.
            runCatching {
                withContext(Dispatchers.IO) {
                    RunManifestExporter(
                        projectRoot = projectDirectory,
                        manifest = manifest,
                        workerId = workerId,
                        outputId = outputId,
                        target = target,
                    ).exportToProjectFolder()
                }
            }.onSuccess { exportedTarget ->
                fileTreeController.reload()
                updateEntry(workflowId) {
                    it.copy(
                        workflowError = null,
                        statusMessage = "Saved output to ${exportedTarget.record.destinationRelativePath}",
                    )
                }
            }.onFailure { error ->
                showErrorOnSelectedTab(error.message ?: "Could not save the run output to project files.")
            }
        }
    }

    fun bindPinnedArtifact(
        workflowInputId: String,
        worldStateInputId: String,
        artifactId: String,
    ) {
        bindPinnedArtifacts(workflowInputId, worldStateInputId, listOf(artifactId))
    }

    /**
     * Artifacts are looked up on the selected tab; ids not pinned there are dropped, and nothing
     * happens if none remain.
     */
    fun bindPinnedArtifacts(
        inputId: String,
        portId: String,
        artifactIds: List<String>,
    ) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val currentTab = uiState.value.workflowTabs[workflowId] ?: return
        val pinnedArtifacts = currentTab.pinnedArtifacts
        val selectedArtifacts = pinnedArtifacts.filter { it.id in artifactIds }.distinctBy { it.id }
        if (selectedArtifacts.isEmpty()) return
        analytics.track(
            AnalyticsEvent.INPUT_BINDING_CHANGED,
            getRunInputsForId(inputId) +
                mapOf(
                    AnalyticsKey.INPUT_PORT_ID.withValue(portId),
                    AnalyticsKey.BINDING_TYPE.withValue("pinned_artifact"),
                    AnalyticsKey.PINNED_ARTIFACT_COUNT_BUCKET.withValue(AnalyticsBuckets.bucketOf(selectedArtifacts.size)),
                ),
        )

        mutateWorkflow(
            refresh = true,
            statusMessage = if (selectedArtifacts.size == 1) "Pinned artifact bound to input" else "Pinned artifacts bound to input",
            logMessage = "Bound ${selectedArtifacts.size} pinned artifact source(s) -> $inputId.$portId",
        ) { workflow ->
            withPinnedArtifacts(inputId, portId, selectedArtifacts, workflow)
        }
    }

    /**
     * Refused while running; after the delete the tab's pinned list is read again from storage.
     */
    fun unpinArtifact(id: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        val store = workflowRepository ?: return
        val artifact = tab.pinnedArtifacts.firstOrNull { it.id == id } ?: return
        if (tab.isRunning) return
        analytics.track(
            AnalyticsEvent.ARTIFACT_UNPINNED,
            buildRunInputs() + mapOf(AnalyticsKey.PINNED_ARTIFACT_ID.withValue(id), AnalyticsKey.FILENAME.withValue(File(artifact.path).name)),
        )
        viewModelScope.launch {
            store.deletePinnedArtifact(artifact.id)
            val remaining = store.findPinnedArtifacts(workflowId)
            updateEntry(workflowId) { it.copy(pinnedArtifacts = remaining) }
        }
    }

    /**
     * Focuses the worker only; unlike openControlConfig no detail draft is created.
     */
    fun openWorkerConfig(workerId: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val workflow = uiState.value.workflowTabs[workflowId]?.workflow ?: return
        if (workflow.workers.none { it.id == workerId }) return
        val selection = SelectionTarget.Worker(workerId)
        updateEntry(workflowId) { it.copy(focusedNode = selection) }
        analytics.track(
            AnalyticsEvent.WORKER_CONFIG_OPENED,
            AnalyticsBuckets.forWorker(workflow, workerId) +
                mapOf(
                    AnalyticsKey.WORKFLOW_ID.withValue(workflowId),
                    AnalyticsKey.SCREEN.withValue("builder"),
                ),
        )
    }

    fun openControlConfig(controlId: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        // Falls back to the workflow snapshot of the run selected on the canvas.
        val control = tab.workflow.controls.firstOrNull { it.id == controlId }
            ?: tab.selectedCanvasRunId
                ?.let { runId -> tab.runManifests.firstOrNull { it.runId == runId }?.workflowSnapshot }
                ?.controls
                ?.firstOrNull { it.id == controlId }
            ?: return
        val selection = SelectionTarget.Control(controlId)
        // The control found above may come from the run snapshot; withControlSelection attaches it
        // as a Route draft only when no item source is set.
        updateEntry(workflowId) { withControlSelection(selection, control, tab, it) }
    }


    private var templateRepository: WorkflowTemplateRepository? = null
    private val mutex = Mutex()
    private var runJob: Job? = null
    private var refreshJob: Job? = null

    fun addFlowControl(kind: FlowControlKind) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        val repository = workflowRepository ?: return
        if (tab.isRunning) {
            warnWorkflowRunning()
            return
        }
        if (kind == FlowControlKind.JOIN_PATHS) {
            // A Join is shown through the Route it belongs to: the selected Route, the Route of the
            // selected Join, or the only Route of the workflow.
            val selectedControlId = (tab.focusedNode as? SelectionTarget.Control)?.controlId
            val selectedControl = tab.workflow.controls.firstOrNull { it.id == selectedControlId }
            val route = when (selectedControl) {
                is WorkflowControl.Route -> selectedControl
                is WorkflowControl.Join -> tab.workflow.controls
                    .filterIsInstance<WorkflowControl.Route>()
                    .firstOrNull { it.id == selectedControl.routeId }
                else -> null
            } ?: tab.workflow.controls.filterIsInstance<WorkflowControl.Route>().singleOrNull()
            if (route == null) {
                showErrorOnSelectedTab("Select a Route first so Corvana knows which matching Join to show.")
                return
            }
            // Selects the Route's matching Join, which openControlConfig may also find in the
            // canvas run's snapshot.
            openControlConfig(route.matchingJoinId)
            return
        }
        viewModelScope.launch {
            // Id of the Route the editor added, set while the workflow is updated.
            var addedRouteId: String? = null
            runCatching {
                repository.updateWorkflow(workflowId) { workflow ->
                    val existingIds = workflow.controls.mapTo(LinkedHashSet()) { it.id }
                    // The new Route starts with a placeholder project file as its decision source
                    // and may be left unconnected.
                    val result = controlFlowUseCase.addRoute(
                        workflow,
                        kind,
                        RouteDecisionSource.ProjectPath("input/choose-route-source", ArtifactKind.FILE),
                        allowUnconnected = true,
                    )
                    // The added Route is the one whose id was not there before; first throws when
                    // none is found, and runCatching shows that as the tab error.
                    addedRouteId = result.workflow.controls
                        .filterIsInstance<WorkflowControl.Route>()
                        .first { it.id !in existingIds }
                        .id
                    result.workflow
                }
            }.fold(
                onSuccess = { updated ->
                    val workflow = updated ?: return@launch
                    val routeId = addedRouteId ?: return@launch
                    val route = workflow.controls.first { it.id == routeId } as WorkflowControl.Route
                    val selection = SelectionTarget.Control(routeId)
                    updateEntry(workflowId) { current ->
                        val routeConfig = current.detailDraft?.takeIf { it.node == selection }
                            ?: DetailDraft(selection, revisionKeyOf(workflow), route)
                        // An open draft for the same selection is kept; otherwise a new draft is
                        // based on the saved workflow's revision.
                        current.copy(
                            workflow = workflow,
                            executableWorkflow = workflow,
                            workflowError = null,
                            statusMessage = "${route.name} added \u2014 choose what it decides from",
                            focusedNode = selection,
                            detailDraft = routeConfig,
                        )
                    }
                    analytics.track(
                        AnalyticsEvent.FLOW_CONTROL_ADDED,
                        flowControlProperties(
                            workflow,
                            if (kind == FlowControlKind.CONDITION) "condition" else "route",
                            route.decisionSource,
                        ),
                    )
                },
                onFailure = { error ->
                    showErrorOnSelectedTab(error.message ?: "Could not add this flow control.")
                },
            )
        }
    }

    /**
     * Marks the draft dirty; with no open detail nothing changes.
     */
    fun updateRouteDraft(route: WorkflowControl.Route) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        updateEntry(workflowId) { tab ->
            val routeConfig = tab.detailDraft ?: return@updateEntry tab
            tab.copy(detailDraft = routeConfig.copy(routeDraft = route, dirty = true))
        }
    }

    fun previewRoute() {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[workflowId] ?: return
        val route = tab.detailDraft?.routeDraft ?: return
        val project = uiState.value.currentProject ?: return
        updateEntry(workflowId) { markRoutePreviewing(it) }
        // The preview runs on IO against the project, with the tab's workflow and pins as captured
        // before the launch.
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    controlFlowUseCase.previewRoute(project, tab.workflow, route, tab.pinnedArtifacts)
                }
            }.fold(
                onSuccess = { evaluation ->
                    updateEntry(workflowId) { current ->
                        val routeConfig = current.detailDraft ?: return@updateEntry current
                        // Ignore a preview for a Route that is no longer being configured.
                        if (routeConfig.routeDraft != route) return@updateEntry current
                        current.copy(
                            statusMessage = null,
                            detailDraft = routeConfig.copy(routePreview = evaluation, previewInProgress = false),
                        )
                    }
                    analytics.track(
                        AnalyticsEvent.ROUTE_PREVIEWED,
                        flowControlProperties(
                            tab.workflow,
                            if (route.paths.size == 2) "condition" else "route",
                            route.decisionSource,
                            when {
                                // Outcome for analytics: a source failure first, then a selected
                                // path, else an evaluator failure; two paths count as a condition.
                                evaluation.sourceFailureCode != null -> RouteOutcome.SOURCE_UNAVAILABLE
                                evaluation.evaluation is PathOutcome.Selected -> RouteOutcome.SELECTED
                                else -> RouteOutcome.EVALUATOR_FAILED
                            },
                        ),
                    )
                },
                onFailure = { error ->
                    updateEntry(workflowId) { current ->
                        current.copy(
                            workflowError = error.message ?: "Could not preview this Route.",
                            statusMessage = null,
                            detailDraft = current.detailDraft?.copy(previewInProgress = false),
                        )
                    }
                },
            )
        }
    }

    private var activeJob: Job? = null

    /**
     * Validates the Route being edited in the selected tab and saves it to the stored workflow.
     */
    fun closeEditor() {
        // Refused while running; both checks below run before the coroutine, so an invalid Route
        // never reaches storage.
        val selectedId = uiState.value.selectedWorkflowId ?: return
        val nextTab = uiState.value.workflowTabs[selectedId] ?: return
        val focusedNode = nextTab.detailDraft ?: return
        val route = focusedNode.routeDraft ?: return
        val store = workflowRepository ?: return
        if (nextTab.isRunning) return
        ConditionEvaluator().findFailure(route)?.let { issue ->
            showErrorOnSelectedTab(issue.safeDetail)
            return
        }
        runCatching { controlFlowUseCase.updateRoute(nextTab.workflow, route, true) }
            .onFailure {
                showErrorOnSelectedTab(it.message ?: "This Route is invalid.")
                return
            }
        // The revision the draft was based on; the save goes through only while the stored
        // workflow still has it.
        val committedBase = focusedNode.baseWorkflowRevision
        viewModelScope.launch {
            var applied = false
            var actualBase: String? = null
            runCatching {
                store.updateWorkflow(selectedId) { current ->
                    val currentBase = current.revisionKey
                    // The stored workflow changed since the editor was opened: leave it untouched
                    if (currentBase != committedBase) {
                        actualBase = currentBase
                        return@updateWorkflow current
                    }
                    applied = true
                    controlFlowUseCase
                        .updateRoute(current, route, true).workflow
                }
            }.onSuccess { updated ->
                val committed = updated ?: return@launch
                // Not applied means the stored workflow moved on; the draft stays and records the
                // stored revision as external.
                if (!applied) {
                    updateEntry(selectedId) { state ->
                        state.copy(
                            workflowError = "This workflow changed while the Route editor was open. Reload or keep your draft and rebase.",
                            detailDraft = state.detailDraft?.copy(externalWorkflowRevision = actualBase),
                        )
                    }
                    return@launch
                }
                updateEntry(selectedId) { state ->
                    state.copy(
                        workflow = committed,
                        executableWorkflow = committed,
                        workflowError = null,
                        statusMessage = "Route saved",
                        detailDraft = state.detailDraft?.copy(
                            baseWorkflowRevision = committed.revisionKey,
                            routeDraft = route,
                            dirty = false,
                            externalWorkflowRevision = null,
                        ),
                    )
                }
            }.onFailure { cause ->
                showErrorOnSelectedTab(cause.message ?: "Could not save this Route.")
            }
        }
    }

    /**
     * Clears focus and status; the detail draft itself is kept.
     */
    fun cancelEditor() {
        updateSelected { it.copy(focusedNode = null, statusMessage = null) }
    }

    /**
     * Clears the error and the external revision; the draft's base revision stays.
     */
    fun dismissRouteConflict() {
        updateSelected {
            it.copy(workflowError = null, detailDraft = it.detailDraft?.copy(externalWorkflowRevision = null))
        }
    }

    /** Replaces the Route draft with the stored Route, dropping unsaved edits. */
    fun reloadRouteDraft() {
        updateSelected(::withSelectedRouteReloaded)
    }

    /** Keeps the Route draft and bases it on the workflow revision now stored. */
    fun rebaseRouteDraft() {
        updateSelected(::normalizeNode)
    }

    fun connectPath(routeId: String, pathId: String, workerId: String) {
        connectFlowControlPath(routeId, pathId, workerId, null)
    }

    /**
     * Connects a Route path (or a Join output when [pathId] is null) to exactly one of a worker or a control.
     */
    fun connectFlowControlPath(routeId: String, pathId: String?, workerId: String?, controlId: String?) {
        // Connects a Route path or a Join output and, when a matching clean draft is open, moves
        // it to the saved revision.
        val tabId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[tabId] ?: return
        val store = workflowRepository ?: return
        // Exactly one of workerId and controlId must be set; running tabs are refused.
        if (tab.isRunning || workerId != null && controlId != null || workerId == null && controlId == null) return
        val draftRoute = tab.detailDraft?.takeIf { it.routeDraft?.id == routeId }
        // A dirty draft of the same Route blocks path connections but not Join outputs, whose
        // pathId is null.
        if (pathId != null && draftRoute?.dirty == true) {
            showErrorOnSelectedTab("Save or reload the Route draft before connecting this path.")
            return
        }
        viewModelScope.launch {
            var actualBase: String? = null
            runCatching {
                store.updateWorkflow(tabId) { workflow ->
                    // The stored workflow changed since the editor was opened: leave it untouched
                    if (draftRoute != null && workflow.revisionKey != draftRoute.baseWorkflowRevision) {
                        actualBase = workflow.revisionKey
                        return@updateWorkflow workflow
                    }
                    // With no pathId, routeId names a Join; an id that is not a Join leaves the
                    // workflow unchanged.
                    val outputRef: ControlOutputRef = if (pathId == null) {
                        val join = workflow.controls.firstOrNull { it.id == routeId } as? WorkflowControl.Join
                            ?: return@updateWorkflow workflow
                        ControlOutputRef.JoinOutput(join.id)
                    } else {
                        ControlOutputRef.RoutePathOutput(routeId, pathId)
                    }
                    val target: WorkflowNodeRef = if (workerId != null) {
                        WorkflowNodeRef.Worker(workerId)
                    } else {
                        WorkflowNodeRef.Control(requireNotNull(controlId))
                    }
                    // A path output needs routeId to name a Route; anything else leaves the
                    // workflow unchanged.
                    if (outputRef is ControlOutputRef.RoutePathOutput &&
                        workflow.controls.none { control -> control.id == routeId && control is WorkflowControl.Route }
                    ) {
                        return@updateWorkflow workflow
                    }
                    controlFlowUseCase.connectOutput(workflow, outputRef, target, allowUnconnected = true).workflow
                }
            }.onSuccess { updated ->
                val saved = updated ?: return@launch
                // A revision conflict shows an error and keeps the draft, recording the stored
                // revision as external.
                if (actualBase != null) {
                    updateEntry(tabId) { state ->
                        state.copy(
                            workflowError = "This workflow changed while the Route editor was open. Reload or keep your draft and rebase.",
                            detailDraft = state.detailDraft?.copy(externalWorkflowRevision = actualBase),
                        )
                    }
                    return@launch
                }
                val route = saved.controls.firstOrNull { it.id == routeId } as? WorkflowControl.Route
                updateEntry(tabId) { state ->
                    val editor = state.detailDraft
                    // Only a draft of the connected Route follows the saved workflow and becomes
                    // clean.
                    val focusedNode = if (route != null && editor != null && editor.routeDraft?.id == routeId) {
                        editor.copy(
                            baseWorkflowRevision = saved.revisionKey,
                            routeDraft = route,
                            dirty = false,
                            externalWorkflowRevision = null,
                        )
                    } else {
                        editor
                    }
                    state.copy(
                        workflow = saved,
                        executableWorkflow = saved,
                        statusMessage = "Flow-control connection added",
                        detailDraft = focusedNode,
                    )
                }
            }.onFailure { cause ->
                showErrorOnSelectedTab(cause.message ?: "Could not connect this flow-control path.")
            }
        }
    }

    fun removeRoutePair(routeId: String, removeWorkers: Boolean) {
        val tabId = uiState.value.selectedWorkflowId ?: return
        val tab = uiState.value.workflowTabs[tabId] ?: return
        val before = tab.workflow
        // With removeWorkers the candidates are the workers the analysis lists on any path of the
        // Route; deleteWorkers skips those whose delete fails.
        val workerIds = if (removeWorkers) {
            controlFlowUseCase.analyze(before).routePlans[routeId]?.membersByPathId
                ?.values
                ?.flatten()
                ?.filterIsInstance<WorkflowNodeRef.Worker>()
                ?.map { it.workerId }
                ?.toSet().orEmpty()
        } else {
            emptySet()
        }
        val message = if (removeWorkers) {
            "Route, matching Join, and eligible path-only workers removed"
        } else {
            "Route and matching Join removed; retained workers are now unconditional"
        }
        mutateWorkflow(
            true,
            statusMessage = message,
            logMessage = "Removed Route pair: $routeId",
        ) { workflow ->
                // Removing the Route also drops the Join whose routeId points at it, with their
                // connections, so the pair is removed together.
                deleteWorkers(routeId, workerIds, workflow)
            }
    }

    /**
 * Each tab's state is keyed by workflow id. The direct-store edits (disconnect, worker config, run
 * parameter) return early until workflowRepository is set.
 */
    fun moveFlowControl(controlId: String, x: Float, y: Float) {
        mutateWorkflow(refresh = true,
            statusMessage = "Flow control moved",
            logMessage = "Moved flow control: $controlId",
            false) { workflow -> moveControl(controlId, x, y, workflow) }
    }

    fun assignRouteRunStart(routeId: String) {
        mutateWorkflow(refresh = true,
            statusMessage = "Run start assigned to Route",
            logMessage = "Assigned Route run start: $routeId") { workflow -> controlFlowUseCase.assignRunStart(workflow, routeId).workflow }
    }

    fun connectSharedWorker(joinControlId: String, targetWorkerId: String) {
        mutateWorkflow(refresh = true,
            statusMessage = "Shared worker connected after Join",
            logMessage = "Connected Join $joinControlId to worker $targetWorkerId") { workflow -> connectJoinOutput(joinControlId, targetWorkerId, workflow) }
    }

    fun createExclusiveInputGroup(step: ControlFlowStep) {
        mutateWorkflow(refresh = true,
            statusMessage = "Alternative path outputs grouped for one input",
            logMessage = "Created exclusive input group for ${step.targetWorkerId}:${step.targetInputPortId}") { workflow -> applyControlFlow(step, workflow) }
    }

    fun removeExclusiveInputGroup(groupId: String) {
        mutateWorkflow(refresh = true,
            statusMessage = "Alternative path input group removed",
            logMessage = "Removed exclusive input group: $groupId") { workflow -> removeExclusiveGroup(groupId, workflow) }
    }

    fun disconnectPath(pathId: String) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val selected = uiState.value.workflowTabs[workflowId] ?: return
        val store = workflowRepository ?: return
        if (selected.isRunning) return
        if (selected.detailDraft?.dirty == true) {
            loadWorkflowPath("Save or reload the Route draft before disconnecting a persisted path target.")
            return
        }
        viewModelScope.launch {
            runCatching {
                // An unknown connection id returns the stored workflow unchanged.
                store.updateWorkflow(workflowId) { workflow ->
                    if (workflow.controlConnections.none { connection -> connection.id == pathId }) workflow else controlFlowUseCase.removeControlConnection(workflow, pathId).workflow
                }
            }.onSuccess { updated ->
                updated ?: return@launch
                // A draft for a Route still in the workflow is rebased on the new revision and its
                // preview dropped; otherwise the draft stays.
                updateEntry(workflowId) { tab ->
                    val routeId = tab.detailDraft?.routeDraft?.id
                    val persistedRoute = routeId
                        ?.let { id -> updated.controls.firstOrNull { control -> control.id == id } }
                        ?.let { control -> control as? WorkflowControl.Route }
                    tab.copy(
                        workflow = updated, executableWorkflow = updated,
                        statusMessage = "Flow-control connection removed",
                        detailDraft = persistedRoute
                            ?.let { route ->
                                tab.detailDraft?.copy(
                                    baseWorkflowRevision = revisionKeyOf(updated),
                                    routeDraft = route,
                                    dirty = false,
                                    routePreview = null
                                )
                            } ?: tab.detailDraft
                    )
                }
            }.onFailure { throwable ->
                showErrorOnSelectedTab(throwable.message ?: "Could not disconnect this flow-control path.")
            }
        }
    }

    /**
     * Closes the detail draft through dropInvalidResult.
     */
    fun removeSelectedFlowControl() { updateSelected { tab -> tab.dropInvalidResult() } }
    fun setWorkerConfig(workerId: String, config: WorkerConfig) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val selected = uiState.value.workflowTabs[workflowId] ?: return
        val workflow = selected.workflow
        val store = workflowRepository ?: return
        if (selected.isRunning) return
        viewModelScope.launch {
            runCatching {
                // An unknown worker leaves the stored workflow unchanged.
                store.updateWorkflow(workflowId) { persisted ->
                    persisted.workers.firstOrNull { it.id == workerId }?.let { persisted.updateWorkerConfig(workerId, config) } ?: persisted
                }
            }.onSuccess { updated ->
                updated ?: run {
                    showErrorOnSelectedTab("Selected worker no longer exists")
                    return@launch
                }
                // The tab is updated only when it is still the very object captured at the call;
                // any change to the tab in between skips the update.
                updateEntry(workflowId) { tab ->
                    if (tab === selected) tab.copy(workflow = updated, executableWorkflow = updated, statusMessage = "Worker config updated") else tab
                }
            }.onFailure { throwable -> showErrorOnSelectedTab(throwable.message ?: "Could not update selected worker.") }
        }
    }

    /**
     * Pins worker [workerId] of the selected workflow to plug-in [version], loading that package
     * version first. The config kept for the new version is restored; the old one is kept for a
     * switch back.
     */
    fun switchWorkerVersion(workerId: String, version: Int) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val selected = uiState.value.workflowTabs[workflowId] ?: return
        val store = workflowRepository ?: return
        if (selected.isRunning) return
        // Refused while running or for a worker not in the tab's workflow.
        val worker = selected.workflow.workers.firstOrNull { it.id == workerId } ?: return
        viewModelScope.launch {
            runCatching {
                val runtimeId = WorkerVersionKey.runtimeId(worker.workerPluginId, version)
                // The load result is not inspected; checkNotNull then fails with "not installed"
                // when the type is still missing.
                if (workerTypeRegistry.find(runtimeId) == null) pluginManager.loadPackageVersion(worker.workerPluginId, version)
                checkNotNull(workerTypeRegistry.find(runtimeId)) { "Worker version v$version is not installed." }
                store.updateWorkflow(workflowId) { persisted ->
                    persisted.copy(workers = persisted.workers.map { if (it.id == workerId) it.switchedTo(version) else it })
                }
            }.onSuccess { updated ->
                if (updated == null || updated.workers.none { it.id == workerId }) return@onSuccess showErrorOnSelectedTab("Selected worker no longer exists")
                updateEntry(workflowId) { tab -> tab.copy(workflow = updated, executableWorkflow = updated, statusMessage = "Switched to v$version") }
            }.onFailure { throwable -> showErrorOnSelectedTab(throwable.message ?: "Could not switch the worker version.") }
        }
    }

    /**
     * The current config is stored under the current snapshot key, and the new version's stored
     * config is restored if one exists; when none exists the current config carries over. The
     * schema hash is cleared.
     */
    private fun WorkerInstance.switchedTo(version: Int): WorkerInstance {
        val snapshots = configSnapshots + (snapshotKey() to config)
        val switched = copy(
            workerTypeId = WorkerVersionKey.runtimeId(workerPluginId, version),
            workerVersion = version,
            schemaHash = null,
            configSnapshots = snapshots,
        )
        return switched.copy(config = snapshots[switched.snapshotKey()] ?: config)
    }

    fun updateRunParameter(parameterName: String, parameterValue: Int) {
        val workflowId = uiState.value.selectedWorkflowId ?: return
        val selected = uiState.value.workflowTabs[workflowId] ?: return
        val workflow = selected.workflow
        val store = workflowRepository ?: return
        if (selected.isRunning) return
        viewModelScope.launch {
            runCatching {
                store.updateWorkflow(workflowId) { persisted -> persisted.updateRunParameter(parameterName, parameterValue) }
            }.onSuccess { updated ->
                updated ?: run {
                    showErrorOnSelectedTab("Selected workflow no longer exists")
                    return@launch
                }
                // Same identity check as setWorkerConfig: a tab changed meanwhile is not
                // overwritten.
                updateEntry(workflowId) { tab ->
                    if (tab === selected) tab.copy(workflow = updated, executableWorkflow = updated, statusMessage = "Parameter updated") else tab
                }
            }.onFailure { throwable -> showErrorOnSelectedTab(throwable.message ?: "Could not update parameter.") }
        }
    }

    // ── Worker operations ─────────────────────────────────────────────────────

    suspend fun runWorkerOperation(
        workerType: String,
        operation: String,
        params: Map<String, Any?>
    ): Result<Any?> {
        // requireNotNull throws IllegalArgumentException, which the catch turns into a failed
        // Result.
        val executor = try {
            requireNotNull(workflowUseCase.executorRegistry.find(workerType))
        } catch (throwable: Exception) {
            return Result.failure(
                IllegalStateException("Executor not found for worker type: $workerType", throwable)
            )
        }

        val pluginExecutor = executor as? WorkerPluginExecutorAdapter ?: return Result.failure(
            IllegalStateException("Executor for worker type $workerType is not a plugin executor")
        )

        // Null parameter values are dropped, e.g. {a=1, b=null} sends {a=1}.
        return pluginExecutor.invokeUIOperation(operation, params.mapNotNull { (key, value) -> value?.let { key to it } }.toMap())
    }

    // ── File dialogs ──────────────────────────────────────────────────────────

    fun chooseInputFile(accepted: List<ArtifactFormat>, onChosen: (String?) -> Unit) {
        // Without an open project onChosen gets null and no dialog opens; the chosen path is
        // returned relative to the project folder.
        val wfPath = activeWorkflowId
        if (wfPath == null) { onChosen(null); return }
        val chooser = JFileChooser().apply {
            currentDirectory = File(wfPath)
            // Without known extensions for the accepted formats no filter is set, so every file is
            // shown.
            val exts = ArtifactFormatFilters.extensionsOf(accepted)
            if (exts.isNotEmpty()) {
                fileFilter = FileNameExtensionFilter(
                    ArtifactFormatFilters.descriptionOf(accepted),
                    *exts.toTypedArray()
                )
            }
        }
        analytics.track(
            AnalyticsEvent.DIALOG_OPENED,
            mapOf(
                AnalyticsKey.DIALOG_ID.withValue("input_file_picker"),
                AnalyticsKey.SCREEN.withValue("workflow_manager")
            )
        )
        val result = chooser.showOpenDialog(null)
        // The dialog is modal, so onChosen runs on the calling thread after it closes.
        onChosen(
            if (result == JFileChooser.APPROVE_OPTION) {
                val selectedFile = chooser.selectedFile
                // Returned path is relative to the workflow directory, with forward slashes
                val relative = File(wfPath).toPath().relativize(selectedFile.toPath()).toString().replace('\\', '/')
                analytics.track(
                    AnalyticsEvent.DIALOG_CLOSED,
                    selectedFile.fileAnalyticsProperties() + mapOf(
                        AnalyticsKey.DIALOG_ID.withValue("input_file_picker"),
                        AnalyticsKey.SCREEN.withValue("workflow_manager"),
                        AnalyticsKey.CLOSE_REASON.withValue("selected")
                    )
                )
                relative
            } else {
                analytics.track(
                    AnalyticsEvent.DIALOG_CLOSED,
                    mapOf(
                        AnalyticsKey.DIALOG_ID.withValue("input_file_picker"),
                        AnalyticsKey.SCREEN.withValue("workflow_manager"),
                        AnalyticsKey.CLOSE_REASON.withValue("cancelled")
                    )
                )
                null
            }
        )
    }

    /**
     * Same as chooseInputFile but for folders; the folder's name goes into the close event.
     */
    fun chooseInputFolder(onChosen: (String?) -> Unit) {
        val wfPath = activeWorkflowId
        if (wfPath == null) { onChosen(null); return }
        val chooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            currentDirectory = File(wfPath)
        }
        analytics.track(
            AnalyticsEvent.DIALOG_OPENED,
            mapOf(
                AnalyticsKey.DIALOG_ID.withValue("input_folder_picker"),
                AnalyticsKey.SCREEN.withValue("workflow_manager")
            )
        )
        val result = chooser.showDialog(null, "Select Folder")
        onChosen(
            if (result == JFileChooser.APPROVE_OPTION) {
                val selectedDir = chooser.selectedFile
                val relative = File(wfPath).toPath().relativize(selectedDir.toPath()).toString().replace('\\', '/')
                analytics.track(
                    AnalyticsEvent.DIALOG_CLOSED,
                    mapOf(
                        AnalyticsKey.DIALOG_ID.withValue("input_folder_picker"),
                        AnalyticsKey.SCREEN.withValue("workflow_manager"),
                        AnalyticsKey.CLOSE_REASON.withValue("selected"),
                        AnalyticsKey.FILENAME.withValue(selectedDir.name)
                    )
                )
                relative
            } else {
                analytics.track(
                    AnalyticsEvent.DIALOG_CLOSED,
                    mapOf(
                        AnalyticsKey.DIALOG_ID.withValue("input_folder_picker"),
                        AnalyticsKey.SCREEN.withValue("workflow_manager"),
                        AnalyticsKey.CLOSE_REASON.withValue("cancelled")
                    )
                )
                null
            }
        )
    }

    // ============================================================
    // MANAGER VIEW MODEL
    // ============================================================

    /** Shows [message] as the selected tab's error. */
    private fun showErrorOnSelectedTab(message: String) {
        updateSelected { tab -> withExecutionError(message, tab) }
    }

    /**
     * Marks the tab running with the started run's state and clears its error.
     */
    private fun applyRunStarted(state: WorkflowExecutionState.RunStarted, tab: WorkflowTabState): WorkflowTabState =
        tab.copy(isRunning = true, executionState = state, workflowError = null, statusMessage = "Run ${state.runId} started")

    /**
     * A null error keeps the worker's previous error.
     */
    private fun withWorkerStatus(tab: WorkflowTabState, workerId: String, status: WorkerStatus, error: String? = null): WorkflowTabState {
        // An unknown worker id leaves the worker states as they are.
        val worker = tab.workerStates[workerId] ?: return tab
        return tab.copy(workerStates = tab.workerStates + (workerId to worker.copy(status = status, error = error ?: worker.error)))
    }

    private fun applyWorkerRunning(
        workerId: String,
        state: WorkflowExecutionState.Running,
        workerName: String,
        tab: WorkflowTabState,
    ): WorkflowTabState =
        withWorkerStatus(tab, workerId, WorkerStatus.RUNNING).copy(executionState = state, statusMessage = "Running $workerName")

    /**
     * Like withWorkerStatus, an unknown worker id leaves the tab unchanged.
     */
    private fun applyWorkerActivity(state: WorkflowExecutionState.WorkerActivityChanged, tab: WorkflowTabState): WorkflowTabState {
        val worker = tab.workerStates[state.workerId] ?: return tab
        return tab.copy(workerStates = tab.workerStates + (state.workerId to worker.copy(activity = state.activity)))
    }

    private fun applyWorkerItems(state: WorkflowExecutionState.WorkerItemsChanged, tab: WorkflowTabState): WorkflowTabState {
        val worker = tab.workerStates[state.workerId] ?: return tab
        return tab.copy(workerStates = tab.workerStates + (state.workerId to worker.copy(items = state.items)))
    }

    private fun applyWorkerCompleted(
        workerId: String,
        state: WorkflowExecutionState.WorkerCompleted,
        tab: WorkflowTabState,
    ): WorkflowTabState = withWorkerStatus(tab, workerId, WorkerStatus.COMPLETED).copy(executionState = state)

    private fun applyWorkerPartialSuccess(
        workerId: String,
        state: WorkflowExecutionState.WorkerPartialSuccess,
        workerName: String,
        tab: WorkflowTabState,
    ): WorkflowTabState =
        withWorkerStatus(tab, workerId, WorkerStatus.PARTIAL_SUCCESS, state.warning)
            .copy(executionState = state, statusMessage = "$workerName: ${state.warning}")

    private fun runStartedMessage(state: WorkflowExecutionState.RunStarted): String = "Run started: ${state.runId} at ${state.runPath}"

    private fun workerStartedMessage(workerId: String): String = "Worker started: $workerId"

    private fun workerCompletedMessage(workerId: String): String = "Worker completed: $workerId"

    private fun workerPartialSuccessMessage(workerId: String, state: WorkflowExecutionState.WorkerPartialSuccess): String =
        "Worker partially succeeded: $workerId - ${state.warning}"

    private fun stoppingExecutionMessage(): String = "Stopping workflow execution"

    private fun noActiveExecutionMessage(): String = "No active workflow execution to stop"

    // Marks the worker as failed, appends the failure to its log and stores the failed execution state.
    private fun withWorkerFailed(
        workerId: String,
        executionState: WorkflowExecutionState,
        tab: WorkflowTabState,
    ): WorkflowTabState {
        // The cast holds because handleExecutionState calls this only for WorkerFailed; a worker
        // missing from the tab still sets the execution state.
        val failed = executionState as WorkflowExecutionState.WorkerFailed
        val workerStates = tab.workerStates.toMutableMap()
        val worker = workerStates[workerId]
        if (worker != null) {
            val error = failed.error
            workerStates[workerId] = worker.copy(
                status = WorkerStatus.FAILED,
                logs = worker.logs + ("Failed at " + currentTimestamp() + ": " + failed.error),
                error = error,
            )
        }
        return tab.copy(workerStates = workerStates, executionState = failed)
    }

    /**
     * Same cast as withWorkerFailed, and only called for WorkerFailed.
     */
    private fun workerFailedMessage(workerId: String, executionState: WorkflowExecutionState): Any {
        return "Worker failed: " + workerId + " - " + (executionState as WorkflowExecutionState.WorkerFailed).error
    }

    private fun withExecutionState(executionState: WorkflowExecutionState, tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(executionState = executionState)
    }

    private fun withoutExecutionError(tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(workflowError = null)
    }

    private fun withExecutionError(message: String, tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(workflowError = message)
    }

    private fun withConnectionAdded(
        fromWorkerId: String,
        fromOutput: String,
        toWorkerId: String,
        toInput: String,
        workflow: Workflow,
    ): Workflow {
        return workflow.addConnection(WorkflowConnection(fromWorkerId, fromOutput, toWorkerId, toInput))
    }

    private fun withConnectionRemoved(
        fromWorkerId: String,
        fromOutput: String,
        toWorkerId: String,
        toInput: String,
        workflow: Workflow,
    ): Workflow {
        return workflow.removeConnection(WorkflowConnection(fromWorkerId, fromOutput, toWorkerId, toInput))
    }

    private fun withInputBindingRemoved(workerId: String, inputName: String, workflow: Workflow): Workflow {
        return workflow.removeInputBinding(workerId, inputName)
    }

    private fun withCanvasItemRemoved(itemId: String, workflow: Workflow): Workflow {
        return workflow.removeCanvasItem(itemId)
    }

    // Applies the optional camera center and zoom; [changed] reports whether the workflow instance changed.
    private fun withCamera(
        center: CanvasPosition?,
        zoom: Float?,
        changed: Ref.BooleanRef,
        workflow: Workflow,
    ): Workflow {
        val centered = center?.let { workflow.updateCanvasCameraCenter(it) } ?: workflow
        val zoomed = zoom?.let { centered.updateCanvasZoom(it) } ?: centered
        // True when the result is not the same instance as the input.
        changed.element = zoomed !== workflow
        return zoomed
    }

    // The current workflow also becomes the saved one.
    private fun withSavedWorkflow(workflow: Workflow, tab: WorkflowTabState): WorkflowTabState {
        // Both copies on the tab get the saved workflow.
        return tab.copy(workflow = workflow, executableWorkflow = workflow)
    }

    private fun withStaticFile(path: String, workflow: Workflow): Workflow {
        return workflow.addCanvasItem(CanvasItemKind.STATIC_FILE, path, position = centeredSourcePosition())
    }

    private fun withStaticFolder(path: String, workflow: Workflow): Workflow {
        return workflow.addCanvasItem(CanvasItemKind.STATIC_FOLDER, path, position = centeredSourcePosition())
    }

    private fun copyDroppedSourceFailedMessage(exception: Exception): Any {
        return "Failed to copy dropped source into project: " + exception.message
    }

    // Moves an existing canvas item, or places the pinned artifact when no item with that id exists yet.
    private fun withPinnedArtifactPlaced(
        x: Float,
        y: Float,
        itemId: String,
        artifact: PinnedArtifact?,
        workflow: Workflow,
    ): Workflow {
        val position = CanvasPosition(x, y)
        return if (workflow.canvasItems.any { it.id == itemId }) {
            workflow.updateCanvasItemPosition(itemId, position)
        } else {
            artifact?.let { workflow.upsertPinnedArtifactCanvasItem(it, position) } ?: workflow
        }
    }

    private fun withBoundSourcePlaced(
        workerId: String,
        inputName: String,
        isFolder: Boolean,
        path: String,
        x: Float,
        y: Float,
        workflow: Workflow,
    ): Workflow {
        return workflow.upsertBoundSourceCanvasItem(workerId, inputName, isFolder, path, CanvasPosition(x, y))
    }

    private fun withRunNodePlaced(node: CanvasNode, x: Float, y: Float, workflow: Workflow): Workflow {
        // Destructures the first nine components of the node in declaration order, so this list
        // must follow CanvasNode's declaration.
        val (runId, layoutKey, kind, workerId, controlId, inputPortId, outputPortId, path, title) = node
        return workflow.upsertRunCanvasItemLayout(
            runId, layoutKey, kind, workerId, controlId, inputPortId, outputPortId, path, title,
            CanvasPosition(x, y),
        )
    }

    private fun withOutputArtifactPlaced(
        runId: String,
        workerId: String,
        outputName: String,
        path: String,
        x: Float,
        y: Float,
        workflow: Workflow,
    ): Workflow {
        return workflow.upsertOutputArtifactCanvasItem(runId, workerId, outputName, path, CanvasPosition(x, y))
    }

    private fun withWorkerMoved(workerId: String, x: Float, y: Float, workflow: Workflow): Workflow {
        return workflow.updateWorkerCanvasPosition(workerId, CanvasPosition(x, y))
    }

    private fun withPrimaryOutput(workerId: String, outputName: String?, workflow: Workflow): Workflow {
        return workflow.setPrimaryOutput(WorkflowPrimaryOutput(workerId, outputName))
    }

    private fun withoutPrimaryOutput(workflow: Workflow): Workflow {
        return workflow.setPrimaryOutput(null)
    }

    private fun withWorkerRunStart(workerId: String, workflow: Workflow): Workflow {
        return workflow.assignRunStart(RunStart.WorkerStart(workerId))
    }

    private fun withWorkflowRunStart(workflow: Workflow): Workflow {
        return workflow.assignRunStart(RunStart.WorkflowStart)
    }

    private fun withUserFiles(workerId: String, inputName: String, files: List<String>, workflow: Workflow): Workflow {
        return workflow.bindUserFiles(workerId, inputName, files)
    }

    private fun withUserFolders(workerId: String, inputName: String, folders: List<String>, workflow: Workflow): Workflow {
        return workflow.bindUserFolders(workerId, inputName, folders)
    }

    private fun withMixedSources(
        workerId: String,
        inputName: String,
        files: List<String>,
        folders: List<String>,
        pinnedArtifacts: List<PinnedArtifact>,
        workflow: Workflow,
    ): Workflow {
        return workflow.bindMixedSources(
            workerId, inputName, files, folders,
            pinnedArtifacts = pinnedArtifacts.map { it.toRef() },
        )
    }

    private fun withDirectInputSourcesAppended(
        workerId: String,
        inputName: String,
        files: List<String>,
        folders: List<String>,
        pinnedArtifacts: List<PinnedArtifact>,
        workflow: Workflow,
    ): Workflow {
        return workflow.appendDirectInputSources(workerId, inputName, files, folders, pinnedArtifacts.map { it.toRef() })
    }

    private fun withDirectInputSourceRemoved(
        workerId: String,
        inputName: String,
        file: String?,
        folder: String?,
        artifactRef: PinnedArtifactRef?,
        workflow: Workflow,
    ): Workflow {
        return workflow.removeDirectInputSource(workerId, inputName, file, folder, artifactRef)
    }

    private fun withItemsCleared(tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(
            itemsLoading = false,
            itemsSourceId = null,
            itemsError = null,
            items = emptyList(),
            selectedItemIds = emptySet(),
        )
    }

    private fun withItemsLoading(tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(itemsLoading = true)
    }

    private fun withPinnedArtifacts(
        workerId: String,
        inputName: String,
        pinnedArtifacts: List<PinnedArtifact>,
        workflow: Workflow,
    ): Workflow {
        return workflow.bindPinnedArtifacts(workerId, inputName, pinnedArtifacts.map { it.toRef() })
    }

    // Keeps the open detail when it already belongs to the selection.
    private fun withPendingSelection(selection: SelectionTarget, tab: WorkflowTabState): WorkflowTabState {
        val existing = tab.detailDraft?.takeIf { it.node == selection }
        return tab.copy(
            focusedNode = selection,
            detailDraft = existing ?: DetailDraft(selection, revisionKeyOf(tab.workflow)),
        )
    }

    // A route is only attached to a new detail while no item source is set on the outer state.
    private fun withControlSelection(
        key: SelectionTarget.Control,
        control: WorkflowControl?,
        outer: WorkflowTabState,
        tab: WorkflowTabState,
    ): WorkflowTabState {
        val existing = tab.detailDraft?.takeIf { it.node == key }
        return tab.copy(
            focusedNode = key,
            detailDraft = existing ?: DetailDraft(
                key,
                revisionKeyOf(tab.workflow),
                (control as? WorkflowControl.Route)?.takeIf { outer.itemsSourceId == null },
            ),
        )
    }

    // Opens the route for editing unless the workflow is running or the route is no longer part of it.
    private fun withRouteEdited(route: WorkflowControl.Route, tab: WorkflowTabState): WorkflowTabState {
        if (!tab.isRunning && tab.workflow.controls.any { it.id == route.id }) {
            val key = SelectionTarget.Control(route.id)
            val detail = tab.detailDraft?.takeIf { it.node == key && it.routeDraft?.id == route.id }
                ?: DetailDraft(key, revisionKeyOf(tab.workflow), route)
            // The draft is marked dirty and its preview dropped.
            return tab.copy(
                focusedNode = key,
                detailDraft = detail.copy(routeDraft = route, routePreview = null, dirty = true),
            )
        }
        return tab
    }

    // Marks the open Route preview as running; with no open detail the tab stays as it is.
    private fun markRoutePreviewing(tab: WorkflowTabState): WorkflowTabState =
        tab.copy(detailDraft = tab.detailDraft?.copy(previewInProgress = true))

    /**
     * Drops the Route preview; the draft itself stays.
     */
    private fun withDetailEditing(tab: WorkflowTabState): WorkflowTabState {
        return tab.copy(detailDraft = tab.detailDraft?.copy(routePreview = null))
    }

    // Rebuilds the detail for the selected route, or clears the selection when the route is gone.
    private fun withSelectedRouteReloaded(tab: WorkflowTabState): WorkflowTabState {
        val key = tab.focusedNode as? SelectionTarget.Control ?: return tab
        val route = tab.workflow.controls.firstOrNull { it.id == key.controlId } as? WorkflowControl.Route
            ?: return tab.copy(focusedNode = null, detailDraft = null)
        // Also clears the tab error, which ends a conflict message.
        return tab.copy(
            workflowError = null,
            detailDraft = DetailDraft(key, revisionKeyOf(tab.workflow), route),
        )
    }
  /**
   * copiedIntoProject makes the dropped-source handler reload the file tree.
   */
  private data class ResolvedDroppedSource(
    val relativePath: String,
    val isDirectory: Boolean,
    val copiedIntoProject: Boolean,
  )

  private data class CoreState(
    val project: Project? = null,
    val workflowTabs: Map<String, WorkflowTabState> = emptyMap(),
    val selectedWorkflowId: String? = null,
    val workflowsLoading: Boolean = false,
    val unsupportedWorkflows: List<UnreadableWorkflow> = emptyList(),
    val templates: List<WorkerTemplate> = emptyList(),
    val workflowTemplates: List<WorkflowTemplate> = emptyList(),
  )

  // Re-bases an open detail draft on the tab's current workflow revision and clears its conflict.
  private fun normalizeNode(tab: WorkflowTabState): WorkflowTabState {
    /**
     * Without an open draft the tab is unchanged.
     */
    val draft = tab.detailDraft ?: return tab
    return tab.copy(
      workflowError = null,
      detailDraft = draft.copy(
        baseWorkflowRevision = revisionKeyOf(tab.workflow),
        externalWorkflowRevision = null,
        orphaned = false,
      ),
    )
  }

  // Workers that can no longer be deleted are skipped.
  private fun deleteWorkers(controlId: String, workerIds: Set<String>, workflow: Workflow): Workflow {
    // The control is removed first, then each worker; a worker whose delete throws leaves the
    // previous result.
    var result = controlFlowUseCase
      .removeControl(workflow, controlId)
      .workflow
    for (workerId in workerIds) {
      result = runCatching { result.deleteWorker(workerId) }.getOrDefault(result)
    }
    return result
  }

  private fun moveControl(controlId: String, x: Float, y: Float, workflow: Workflow): Workflow {
    return workflow.updateControlCanvasPosition(
      controlId = controlId,
      canvasPosition = CanvasPosition(x, y),
    )
  }

  /**
   * Anything other than a Route id returns the workflow unchanged.
   */
  private fun removeRouteControl(controlId: String, workflow: Workflow): Workflow {
    if (workflow.controls.none { it.id == controlId && it is WorkflowControl.Route }) {
      return workflow
    }
    return controlFlowUseCase
      .removeControl(workflow, controlId)
      .workflow
  }

  private fun connectJoinOutput(joinId: String, workerId: String, workflow: Workflow): Workflow {
    return controlFlowUseCase.connectOutput(
      workflow,
      ControlOutputRef.JoinOutput(joinId),
      WorkflowNodeRef.Worker(workerId),
    ).workflow
  }

  private fun applyControlFlow(step: ControlFlowStep, workflow: Workflow): Workflow {
    return controlFlowUseCase.addExclusiveInputGroup(workflow, step.toControl()).workflow
  }

  /**
   * An unknown group id returns the workflow unchanged.
   */
  private fun removeExclusiveGroup(groupId: String, workflow: Workflow): Workflow {
    if (workflow.exclusiveInputGroups.none { it.id == groupId }) {
      return workflow
    }
    return controlFlowUseCase
      .removeExclusiveInputGroup(workflow, groupId)
      .workflow
  }

  // Closes the detail draft; the focused node is dropped too when the draft was in conflict.
  private fun WorkflowTabState.dropInvalidResult(): WorkflowTabState {
    // e.g. an orphaned draft drops both focus and draft; any other draft keeps the focused node.
    val node = focusedNode?.takeIf { detailDraft?.orphaned != true }
    return copy(focusedNode = node, detailDraft = null)
  }
  private val json = Json { ignoreUnknownKeys = true }
  private val prettyJson = Json {
    prettyPrint = true
    ignoreUnknownKeys = true
  }
}
