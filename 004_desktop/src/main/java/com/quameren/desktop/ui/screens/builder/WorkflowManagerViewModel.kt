package com.quameren.desktop.ui.screens.builder

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.repository.WorkerTemplateRepository
import com.quameren.desktop.domain.repository.WorkflowRepository
import com.quameren.desktop.domain.repository.WorkflowTemplateRepository
import com.quameren.desktop.domain.storage.FileRepository
import com.quameren.desktop.domain.usecases.builder.ArtifactPromotionService
import com.quameren.desktop.domain.usecases.builder.RunPreparer
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowUseCase
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRunPlanner
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.desktop.mcp.McpWorkflowMutationSignal
import com.quameren.desktop.ui.screens.builder.canvas.CanvasViewport
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.agentcontrol.ProjectWorkspaceGate
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class WorkflowManagerViewModel(
    private val workflowUseCase: WorkflowRunner,
    private val fileRepository: FileRepository,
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
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    private val logger: KLogger = KotlinLogging.logger {}

    private val addFileUseCase = WorkflowRunStore()
    private val canvasUseCases = RunPreparer(fileRepository)
    private val controlFlowUseCase = ControlFlowUseCase(fileRepository)
    private val itemizationEditor = ItemizedRunPlanner(fileRepository)
    private val itemizationUseCase = ItemizedRetryPlanner(fileRepository)
    private val builderUseCases = ArtifactPromotionService()

    /**
     * The lambda reads uiState only when called, since uiState is declared further down. It must
     * not be called while the view model is still being built.
     */
    private val runHistoryStore: RunHistoryStore =
        RunHistoryStoreImpl(viewModelScope, { uiState.value.currentProject })

    /** Project-data panel wiring, or null when no [appSettings] was injected. */
    private val projectDbPanel: ProjectDbPanel? = appSettings?.let {
        // Like the run-history lambda, projectFolder reads uiState lazily. It yields null when no
        // project is open or the project has no folder path.
        ProjectDbPanel(
            scope = viewModelScope,
            appSettings = it,
            projectFolder = { uiState.value.currentProject?.folderPath?.let { path -> File(path) } },
            callback = ::handleProjectDbRequest
        )
    }

    // Falls back to an empty, never-updated state when there is no project-data panel.
    val screenState: StateFlow<ProjectDataState> = projectDbPanel?.state ?: MutableStateFlow(ProjectDataState())

    private val canvasState: LogPanel = LogPanelModel(
        scope = viewModelScope,
        logStore = eventLogger,
        fileRepository = fileRepository
    )

    private val uiState = MutableStateFlow(ScreenState())

    /**
     * The event log is empty and the status is null when no run is being viewed or the run is
     * missing from history. Eager sharing makes the combined value available at once, starting
     * from BuilderUiState().
     */
    val selectedWorkflowId: StateFlow<BuilderUiState> = combine(
        uiState,
        runHistoryStore.flow(),
        canvasState.state
    ) { ui, runHistory, logs ->
        BuilderUiState(
            screen = ui,
            eventLog = logs.viewedRunId?.let { runHistory.runs[it]?.events }.orEmpty(),
            displayedRunId = logs.viewedRunId,
            displayedRunStatus = logs.viewedRunId?.let { runHistory.runs[it]?.status },
            runHistoryPanel = runHistory
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, BuilderUiState())

    private var workflowRepository: WorkflowRepository? = null
    private var workflowTemplateRepository: WorkflowTemplateRepository? = null
    private var workerTemplateRepository: WorkerTemplateRepository? = null

    private val stateMutex = Mutex()

    /**
     * Used for writes. Output is indented, and default values are written out in full.
     */
    private val jsonConfig = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Used for tolerant reads. With coerceInputValues, a null or unknown enum value for a
     * non-nullable property takes its declared default.
     */
    private val jsonLenient = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    private var currentProjectId: String? = null
    private var databaseLease: ProjectDatabaseLease? = null
    private var projectGeneration: Long = 0L
    private var projectLoadJob: Job? = null
    private var workflowWatchJob: Job? = null
    private var runWatchJob: Job? = null
    private var taskPollingJob: Job? = null
    private var automationJob: Job? = null
    private var logTailJob: Job? = null

    private val activeJobs = ConcurrentHashMap<String, Job>()

    private val runStates = ConcurrentHashMap<String, NodeCache>()

    private val entryLock = Any()

    /**
     * The listener is registered during construction, so workspace changes can call
     * syncAgentControlState as soon as the gate fires.
     */
    private var agentControlRegistration: AutoCloseable? = agentControl?.addListener(
        object : ProjectWorkspaceGate.Listener {
            override fun onWorkspaceChanged() {
                syncAgentControlState()
            }
        }
    )

    private var agentControlJob: Job? = null

    /**
     * Properties declared below this block are not yet set while it runs. The work started here
     * must not reach them before construction finishes.
     */
    init {
        launchMcpTaskPolling()
        launchWorkflowCollectors()
        startMutationListener()
    }

    private val viewports = ConcurrentHashMap<String, CanvasViewport>()
    private val canvasPositions = ConcurrentHashMap<String, CanvasPosition>()
    private val runJobs = ConcurrentHashMap<String, Job>()
    /**
     * Unlike the concurrent maps above, this map is not thread-safe. Touch it from one thread
     * only.
     */
    private val lastZoomLogTimes = mutableMapOf<String, Long>()

    /**
     * Finds the folder of run [runId] under the open project's workflow folders. A folder counts
     * when its manifest belongs to [workflowId] or when no manifest can be read from it.
     */
    private fun findRunFolder(workflowId: String, runId: String): ProjectRunEvidence? {
        // Without an open project there is nothing to search.
        val folderPath = uiState.value.currentProject?.folderPath ?: return null
        val projectFolder = File(folderPath)
        // The run id becomes a path segment, so reject anything that could leave the folder.
        if (runId.isBlank() || runId.contains('/') || runId.contains('\\') || runId == "..") {
            return null
        }
        val workflowsFolder = File(projectFolder, "workflows").takeIf { it.isDirectory } ?: return null
        // listFiles returns null on an I/O error, which is treated like having no workflows.
        val workflowFolders = workflowsFolder.listFiles() ?: return null
        return workflowFolders
            .filter { it.isDirectory }
            .map { File(it, runId) }
            .filter { it.isDirectory }
            .firstNotNullOfOrNull { runFolder ->
                val manifest = addFileUseCase.readManifest(runFolder).getOrNull()
                // A folder with no readable manifest still counts, with no workflow name. A
                // manifest for another workflow skips the folder, and the search goes on to the
                // next workflow folder. The first match in listing order wins.
                when {
                    manifest == null -> ProjectRunEvidence(runFolder, null)
                    manifest.workflowId == workflowId -> ProjectRunEvidence(runFolder, manifest.workflowName)
                    else -> null
                }
            }
    }

    private fun buildRunInputs(): Map<String, Any> {
        // Without a selected workflow, or an open tab for it, no analytics properties are sent.
        val wfId = uiState.value.selectedWorkflowId ?: return emptyMap()
        val workflow = uiState.value.workflowTabs[wfId]?.workflow
        return workflow?.let { AnalyticsBuckets.forWorkflow(it) } ?: emptyMap()
    }

    private fun getRunInputsForId(runId: String): Map<String, Any> {
        val wfId = uiState.value.selectedWorkflowId ?: return emptyMap()
        val workflow = uiState.value.workflowTabs[wfId]?.workflow
        val core = workflow?.let { AnalyticsBuckets.forWorkflow(it, runId) } ?: emptyMap()
        // The workflow id is added even when the tab lookup fails. For example, a missing tab for
        // "wf1" still yields a single WORKFLOW_ID entry.
        return core + mapOf(AnalyticsKey.WORKFLOW_ID.entry(wfId))
    }

    private fun startMutationListener() {
        val signal = mutationSignal ?: return
        viewModelScope.launch {
            // Every mutation triggers a full refresh of the open workflows.
            signal.mutations.collect {
                refreshOpenWorkflows()
            }
        }
    }

    /** Opens [project] in a coroutine on the view model scope. */
    fun loadProject(project: Project) {
        // This returns before the project is open; the work continues in the coroutine.
        viewModelScope.launch { openProject(project) }
    }
}
