package com.quameren.desktop.ui.navigation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.catalog.toInstallOutcome
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.projectpackage.CatalogProjectRepository
import com.quameren.desktop.lifecycle.OpenRequestReader
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.mcp.IpekMcpConnectionTracker
import com.quameren.desktop.mcp.IpekMcpController
import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.desktop.dashboard.DashboardActionStepExecutor
import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardCatalogStore
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.plan.RecordingStatus
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel
import com.quameren.desktop.ui.screens.builder.addtocanvas.LibraryTab
import com.quameren.desktop.ui.screens.builder.components.DesignerUiState
import com.quameren.desktop.ui.screens.workerdesigner.WorkerDesignerViewModel
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.ui.navigation.NavItem as AppScreen
import com.quameren.desktop.ui.screens.builder.components.FeedbackDialog
import com.quameren.desktop.ui.screens.projectimport.ExportProjectDialog
import com.quameren.desktop.ui.screens.projectimport.showImportProjectDialog
import com.quameren.desktop.ui.spotlight.ProjectTourHost
import com.quameren.desktop.ui.spotlight.SpotlightController
import com.quameren.desktop.ui.spotlight.SpotlightStep
import com.quameren.desktop.ui.spotlight.SpotlightTourStore
import com.quameren.desktop.ui.spotlight.TourLocals
import com.quameren.desktop.ui.spotlight.iconFor
import com.quameren.desktop.ui.spotlight.spotlightTarget
import com.quameren.desktop.ui.tutorial.ChecklistRegistry
import com.quameren.desktop.ui.tutorial.TutorialChecklist
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The main window's shell: the navigation rail with the guide button, the tutorial checklist
 * beside the selected screen, and the project tour drawn over both.
 */
@Composable
fun AppNavigation(
    settings: SettingsRepository = koinInject(),
    analytics: AnalyticsTracker = koinInject(),
    projectRepository: ProjectRepository = koinInject(),
    planViewModel: PlanViewModel = koinInject(),
    workflowManager: WorkflowManagerViewModel = koinInject(),
    workerDesignerViewModel: WorkerDesignerViewModel = koinInject(),
    workerPluginPackageManager: WorkerPluginPackageManager = koinInject(),
    catalogProjects: CatalogProjectRepository = koinInject(),
) {
    val tourStore = remember(settings) { SpotlightTourStore(settings) }
    val spotlight = remember(tourStore) { SpotlightController(tourStore) }
    val screenState = remember { mutableStateOf(AppScreen.Plan) }
    val guideMenuState = remember { mutableStateOf(false) }
    val checklistVisibleState = remember { mutableStateOf(TutorialChecklist.shouldShowChecklist(settings)) }
    val checklistWidthState = remember { mutableStateOf(380.dp) }
    val progressState = remember { mutableStateOf<Int?>(null) }
    val tourStepsState = remember { mutableStateOf<List<SpotlightStep>>(emptyList()) }
    val seenVersionState = remember { mutableStateOf(TutorialChecklist.getSeenVersion(settings)) }
    // The overview menu's dialogs: the project being exported, and whether the package import is open.
    val exportProjectState = remember { mutableStateOf<Project?>(null) }
    val importPackageState = remember { mutableStateOf(false) }
    // The package file an open request (a later launch, the desktop, a template link) hands the import dialog.
    val importFileState = remember { mutableStateOf<File?>(null) }
    val importPlanState = remember { mutableStateOf(false) }
    // Whether the Automation Center the Overview's guide opens is shown.
    val automationCenterState = remember { mutableStateOf(false) }
    // The worker plug-in the Builder opens next, handed over by another screen.
    val pluginToOpenState = remember { mutableStateOf<String?>(null) }
    // The Library tab asked for by the canvas or the checklist's "Show me" (libraryTabState).
    val libraryTabRequestState = remember { mutableStateOf<com.quameren.desktop.ui.screens.builder.addtocanvas.LibraryTab?>(null) }
    val projects by projectRepository.observeProjects().collectAsState(emptyList())
    // What the checklist's "Show me" and the project document's links open: the workflow panel
    // page, the library tab and the step of the screen tour to start from.
    val designerPageState = remember { mutableStateOf<DesignerUiState?>(null) }
    val libraryTabState = remember { mutableStateOf(LibraryTab.MY_WORKERS) }
    val tourStepIndexState = remember { mutableStateOf<Int?>(null) }
    val dashboardItemsState = remember { mutableStateOf<List<DashboardDescriptor>>(emptyList()) }
    val dashboardIdState = remember { mutableStateOf<String?>(null) }
    val libraryNameState = remember { mutableStateOf<String?>(null) }
    val builderState = workflowManager.summaryState.collectAsState()
    val workerDesignerState = workerDesignerViewModel.uiState.collectAsState()
    val currentProject = builderState.value.currentProject
    val planItemHandler = remember(currentProject?.id, projects) {
        PlanItemSelectionHandler(
            workflowManager = workflowManager,
            workerPluginManager = workerPluginPackageManager,
            designerSection = designerPageState,
            appScreen = screenState,
            // The tabs' project: the repository's current one until the workflow manager opens it.
            dashboardRepository = DashboardCatalogStore(File((currentProject ?: projectRepository.getCurrentProject())?.folderPath ?: ".")),
            builderState = builderState,
            dashboardItems = dashboardItemsState,
            dashboardId = dashboardIdState,
            libraryName = libraryNameState,
        )
    }
    val scope = rememberCoroutineScope()
    // The feedback dialog and the exit dialog (leave the open project for the project list).
    val feedbackVisibleState = remember { mutableStateOf(false) }
    val exitDialogVisibleState = remember { mutableStateOf(false) }
    val openProject = workflowManager.uiState.collectAsState().value.currentProject
    val isRecording = planViewModel.state.collectAsState().value.status is RecordingStatus.Recording

    // The open project's post-import checklist (what a package left to fill in): read when the
    // project opens and again when the package import closes, shown until its rows are done.
    // It belongs to the project the Overview shows, the repository's current one (read again when
    // the project list or the open project changes).
    val overviewProject = remember(projects, currentProject) { projectRepository.getCurrentProject() }
    val importChecklistState = remember { mutableStateOf<com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist?>(null) }
    LaunchedEffect(overviewProject?.id) {
        importChecklistState.setImportChecklist(null)
        overviewProject?.let { ImportChecklistLoadEffect(it, importChecklistState).runSuspend(this) }
    }
    LaunchedEffect(importPackageState.value) {
        if (!importPackageState.value) overviewProject?.let { ImportChecklistRefreshEffect(it, importChecklistState).runSuspend(this) }
    }

    // The checklist's "Show me" picks a Library tab through libraryTabState; the Library takes it as a request.
    LaunchedEffect(libraryTabState.value) { libraryTabRequestState.value = libraryTabState.value }

    // Every screen change is reported once, including the first screen.
    LaunchedEffect(screenState.value) {
        analytics.track(
            AnalyticsEvent.SCREEN_VIEWED,
            mapOf(AnalyticsKey.SCREEN.key to screenState.value.route),
        )
    }

    // Packages and template links handed to the app open in the package import dialog, one after
    // another: each waits until the dialog is closed.
    val openRequestReader = remember { OpenRequestReader(catalogProjects) }
    LaunchedEffect(openRequestReader) {
        openRequestReader.run { file ->
            snapshotFlow { importPackageState.value }.first { !it }
            importFileState.value = file
            importPackageState.value = true
        }
    }
    // The recorder's events switch between Overview and Recordings and minimize or restore the window.
    LaunchedEffect(planViewModel) {
        planViewModel.events.collect(PlanEventCollector(planViewModel, screenState))
    }

    // A dashboard's run link or OpenRun step opens that run on the Workflows route.
    LaunchedEffect(Unit) {
        DashboardActionStepExecutor.openRuns.collect(DashboardOpenRunCollector(workflowManager, screenState, designerPageState, projectRepository))
    }

    // A checklist item's tour starts once its screen has drawn its targets, at the item's step.
    LaunchedEffect(tourStepsState.value) {
        val steps = tourStepsState.value
        if (steps.isEmpty()) return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        tourStore.startTour(steps.drop(tourStepIndexState.value ?: 0))
        tourStepsState.value = emptyList()
    }

    CompositionLocalProvider(TourLocals.LocalTourState provides tourStore) {
        Box(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxSize()) {
                NavigationRail(
                    modifier = Modifier.fillMaxHeight(),
                    header = {
                        Box {
                            GuideIconButton(
                                onClick = { guideMenuState.value = true },
                                hasNotification = seenVersionState.value < 3,
                                completed = progressState.value == ChecklistRegistry.items.size,
                                modifier = Modifier.testTag("guide-button"),
                            )
                            DropdownMenu(
                                expanded = guideMenuState.value,
                                onDismissRequest = { guideMenuState.value = false },
                            ) {
                                DropdownMenuItem(
                                    text = { Text("Tour this screen") },
                                    onClick = StartGuidedTourAction(analytics, spotlight, screenState, guideMenuState, tourStepsState),
                                )
                                DropdownMenuItem(
                                    text = { Text("Getting started checklist") },
                                    onClick = {
                                        OpenTutorialPanelAction(analytics, settings, guideMenuState, screenState, checklistVisibleState).invoke()
                                        seenVersionState.value = TutorialChecklist.getSeenVersion(settings)
                                    },
                                )
                            }
                        }
                    },
                ) {
                    AppScreen.entries.forEach { screen ->
                        NavigationRailItem(
                            selected = screenState.value == screen,
                            onClick = { navigateTo(analytics, screenState, screen) },
                            icon = { Icon(iconFor(screen), contentDescription = null) },
                            label = { Text(screen.label) },
                            modifier = Modifier
                                .testTag("nav-${screen.route}")
                                .spotlightTarget("navigation_${screen.route}"),
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    TooltipIconButton(
                        onClick = OpenFeedbackDialogAction(workflowManager, feedbackVisibleState),
                        tooltip = "Send feedback",
                        modifier = Modifier.testTag("feedback-button"),
                    ) { Icon(Icons.Default.Feedback, contentDescription = "Send feedback") }
                    if (openProject != null) {
                        TooltipIconButton(
                            onClick = { exitDialogVisibleState.writeExitDialogVisible(true) },
                            tooltip = "Exit ${openProject.name}",
                            modifier = Modifier.testTag("exit-project-button"),
                        ) { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = "Exit project") }
                    }
                }
                AnimatedVisibility(visible = checklistVisibleState.value) {
                    AppNavigationContent(
                        settings = settings,
                        enabled = currentProject != null,
                        spotlightController = spotlight,
                        designerState = workerDesignerState,
                        widthState = checklistWidthState,
                        visibleState = checklistVisibleState,
                        screenState = screenState,
                        pendingState = designerPageState,
                        libraryTabState = libraryTabState,
                        indexState = tourStepIndexState,
                        stepsState = tourStepsState,
                        stepState = progressState,
                    ).invoke(this)
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // The AI connection pill sits above every screen; screens with their own top
                    // bar show it there through the same slot.
                    CompositionLocalProvider(pillSlotLocal provides { ShellAiConnectionPill { navigateTo(analytics, screenState, AppScreen.Settings) } }) {
                        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.End) {
                            AiConnectionPillSlot(Modifier.spotlightTarget("project_tour_ai_connection").spotlightTarget("builder_ai_connection"))
                        }
                    }
                    Box(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .testTag("screen-${screenState.value.route}")
                            .spotlightTarget("project_tour_viewport"),
                    ) {
                        when (screenState.value) {
                            AppScreen.Plan -> Column {
                                if (overviewProject != null) ImportChecklistPanel(importChecklistState, File(overviewProject.folderPath), analytics, builderState)
                                com.quameren.desktop.ui.screens.overview.OverviewScreen(
                                    onExport = { exportProjectState.value = projectRepository.getCurrentProject() },
                                    onAddPackage = { importPackageState.value = true },
                                    onImportPlan = { importPlanState.value = true },
                                    onOpenWorkflows = { navigateTo(analytics, screenState, AppScreen.WorkflowManager) },
                                    onOpenDashboard = { navigateTo(analytics, screenState, AppScreen.Dashboard) },
                                    onOpenItem = planItemHandler::handlePlanItem,
                                    onOpenAutomations = { automationCenterState.value = true },
                                    onOpenSettings = { navigateTo(analytics, screenState, AppScreen.Settings) },
                                    workflowProgress = com.quameren.desktop.ui.screens.overview.OverviewWorkflowProgress.fromWorkflows(builderState.value.workflowTabs.values),
                                    mcp = koinInject(),
                                    connections = koinInject(),
                                    project = overviewProject,
                                )
                            }
                            AppScreen.Recordings -> com.quameren.desktop.ui.screens.recordings.RecordingsScreen()
                            AppScreen.Builder -> com.quameren.desktop.ui.screens.workerdesigner.WorkerDesignerScreen(
                                pluginIdToOpen = pluginToOpenState.value,
                                onPluginIdToOpenConsumed = { pluginToOpenState.value = null },
                                onCopyAiPrompt = ::copyToClipboard,
                            )
                            AppScreen.ProjectData -> com.quameren.desktop.ui.screens.projectdata.ProjectDataScreen()
                            AppScreen.Settings -> SettingsScreen(overviewProject, onExportProject = { exportProjectState.value = projectRepository.getCurrentProject() })
                            AppScreen.Dashboard -> com.quameren.desktop.ui.screens.dashboard.DashboardRoute(requestedDashboardId = dashboardIdState.value)
                            AppScreen.Library -> LibraryRoute(
                                onOpenWorkerInBuilder = { pluginId ->
                                    pluginToOpenState.value = pluginId
                                    navigateTo(analytics, screenState, AppScreen.Builder)
                                },
                                onBackToWorkflow = {
                                    designerPageState.value = com.quameren.desktop.ui.screens.builder.components.DesignerUiState.CANVAS
                                    navigateTo(analytics, screenState, AppScreen.WorkflowManager)
                                },
                                requestedTab = libraryTabRequestState.value,
                                onRequestedTabConsumed = { libraryTabRequestState.value = null },
                                initialPluginId = libraryNameState.value,
                                onInitialPluginConsumed = { libraryNameState.value = null },
                            )
                            AppScreen.WorkflowManager -> com.quameren.desktop.ui.screens.builder.BuilderNavigationScreen(
                                onOpenWorkerInBuilder = { pluginId ->
                                    pluginToOpenState.value = pluginId
                                    navigateTo(analytics, screenState, AppScreen.Builder)
                                },
                                onOpenLibrary = {
                                    libraryTabRequestState.value = com.quameren.desktop.ui.screens.builder.addtocanvas.LibraryTab.MY_WORKERS
                                    navigateTo(analytics, screenState, AppScreen.Library)
                                },
                                onOpenFlowControls = {
                                    libraryTabRequestState.value = com.quameren.desktop.ui.screens.builder.addtocanvas.LibraryTab.FLOW_CONTROLS
                                    navigateTo(analytics, screenState, AppScreen.Library)
                                },
                                onViewWorkerInLibrary = { pluginId ->
                                    libraryNameState.value = pluginId
                                    navigateTo(analytics, screenState, AppScreen.Library)
                                },
                                requestedWorkflowPanelPage = designerPageState.value,
                                onRequestedWorkflowPanelPageConsumed = { designerPageState.value = null },
                            )
                            else -> Unit
                        }
                    }
                }
            }
            exportProjectState.value?.let { project ->
                ExportProjectDialog(
                    projectId = project.id,
                    projectName = project.name,
                    onDismiss = { exportProjectState.value = null },
                )
            }
            // Keyed on the file, so the next file handed over gets a dialog of its own.
            if (importPackageState.value) key(importFileState.value) {
                showImportProjectDialog(
                    existingProjects = projects,
                    onDismiss = { importPackageState.value = false; importFileState.value = null },
                    onOpenProject = { project ->
                        importPackageState.value = false
                        importFileState.value = null
                        // The workflow manager follows, so the shell and the Workflows route show the imported project.
                        scope.launch { projectRepository.openProject(project.id); workflowManager.loadProject(project) }
                    },
                    initialFile = importFileState.value,
                    currentProjectName = projectRepository.getCurrentProject()?.name,
                )
            }
            if (importPlanState.value) {
                com.quameren.desktop.ui.screens.projects.AutomationPlanImportDialog(
                    onDismiss = { importPlanState.value = false },
                    onOpenProject = { project ->
                        importPlanState.value = false
                        // The Overview stays on screen, so it reloads the project it now shows.
                        scope.launch { projectRepository.openProject(project.id); workflowManager.loadProject(project); planViewModel.reloadProject() }
                    },
                )
            }
            if (automationCenterState.value) {
                com.quameren.desktop.ui.screens.builder.AutomationCenterDialog(
                    currentProjectId = currentProject?.id,
                    currentWorkflowId = builderState.value.selectedWorkflowId,
                    isCurrentWorkflowRunning = builderState.value.isLoading,
                    onRunCurrentWorkflow = workflowManager::runAutomationNow,
                    onDismiss = { automationCenterState.value = false },
                )
            }
            if (feedbackVisibleState.value) {
                FeedbackDialog(
                    onClose = { reason ->
                        workflowManager.closeFeedback(reason)
                        feedbackVisibleState.value = false
                    },
                    onSubmit = workflowManager::submitFeedback,
                )
            }
            if (exitDialogVisibleState.value) {
                AlertDialog(
                    onDismissRequest = { exitDialogVisibleState.writeExitDialogVisible(false) },
                    confirmButton = { ExitDialogConfirmButton(exitDialogVisibleState, isRecording, planViewModel, workflowManager).Content() },
                    dismissButton = { ExitDialogDismissButton(exitDialogVisibleState).Content() },
                    text = { ExitDialogText(isRecording).Content() },
                )
            }
            ProjectTourHost(
                guide = spotlight,
                spotlight = tourStore,
                currentScreen = screenState.value,
                projectKey = null,
                onChooseScreen = { screen -> screenState.setSelectedItem(screen) },
            )
        }
    }
}

/**
 * The post-import checklist of the open project: each row is ticked off by hand and the store
 * keeps the mark; once every row is done the panel can be hidden for good.
 */
@Composable
private fun ImportChecklistPanel(
    checklistState: MutableState<com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist?>,
    projectFolder: File,
    analytics: AnalyticsTracker,
    builderState: androidx.compose.runtime.State<com.quameren.desktop.ui.screens.builder.BuilderUiState>,
) {
    val checklist = checklistState.value?.takeIf { !it.hidden } ?: return
    val scope = rememberCoroutineScope()
    androidx.compose.material3.Surface(
        tonalElevation = 2.dp,
        modifier = Modifier.fillMaxWidth().padding(12.dp).testTag("import_checklist_panel"),
    ) {
        Column(
            Modifier.padding(12.dp).heightIn(max = 280.dp).verticalScroll(rememberScrollState()),
        ) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                Text("Set up what ${checklist.sourceName} left open", Modifier.weight(1f))
                if (checklist.remaining == 0) {
                    androidx.compose.material3.TextButton(
                        onClick = { scope.launch { ChecklistImportCoroutine(projectFolder, checklistState) } },
                    ) { Text("Hide") }
                }
            }
            com.quameren.desktop.ui.screens.projectimport.showChecklist(checklist) { key, done ->
                scope.launch { ChecklistRefresher(analytics, checklistState, projectFolder, key, done, builderState).refreshChecklist() }
            }
        }
    }
}

/**
 * The AI connection pill over the MCP controller, the client connections and the agent's run
 * tasks; a click opens Settings and Stop stops the agent's run.
 */
@Composable
private fun ShellAiConnectionPill(
    controller: IpekMcpController = koinInject(),
    connectionTracker: IpekMcpConnectionTracker = koinInject(),
    runTaskService: IpekMcpRunTaskService = koinInject(),
    onOpenSettings: () -> Unit,
) {
    val runtimeState by controller.state.collectAsState()
    val current by connectionTracker.current.collectAsState()
    val lastSeen by connectionTracker.lastSeen.collectAsState()
    val runTasks by runTaskService.tasksState.collectAsState()
    val scope = rememberCoroutineScope()
    val now = System.currentTimeMillis()
    AiConnectionPill(
        status = AiConnectionStatus.fromConnections(runtimeState.enabled, current, lastSeen, now),
        nowMs = now,
        runTasks = runTasks,
        // The worker source service keeps its build tasks for the tools only; it publishes none.
        workerTasks = emptyList(),
        onOpenSettings = onOpenSettings,
        onStopRunTask = { task -> scope.launch { runCatching { runTaskService.stopWorkflow(task.workflowId, task.runId) } } },
    )
}

/** Switches to [screen] and reports the click with the screen it came from. */
internal fun navigateTo(analytics: AnalyticsTracker, screenState: MutableState<AppScreen>, screen: AppScreen) {
    if (screenState.value == screen) return
    analytics.track(
        AnalyticsEvent.NAVIGATION_CLICKED,
        mapOf(
            AnalyticsKey.FROM_SCREEN.key to screenState.value.route,
            AnalyticsKey.SCREEN.key to screen.route,
        ),
    )
    screenState.setSelectedItem(screen)
}

/** The navigation screen that shows a tutorial step's place. */
internal fun screenFor(screen: com.quameren.desktop.ui.tutorial.Screen): AppScreen = when (screen) {
    com.quameren.desktop.ui.tutorial.Screen.PROJECT_DOCUMENT -> AppScreen.Plan
    com.quameren.desktop.ui.tutorial.Screen.RECORDINGS -> AppScreen.Recordings
    com.quameren.desktop.ui.tutorial.Screen.WORKFLOW_CANVAS,
    com.quameren.desktop.ui.tutorial.Screen.WORKFLOW_WORKERS,
    com.quameren.desktop.ui.tutorial.Screen.WORKFLOW_LOGS -> AppScreen.WorkflowManager
    com.quameren.desktop.ui.tutorial.Screen.LIBRARY_MY_WORKERS,
    com.quameren.desktop.ui.tutorial.Screen.LIBRARY_MARKETPLACE -> AppScreen.Library
    com.quameren.desktop.ui.tutorial.Screen.BUILDER -> AppScreen.Builder
    com.quameren.desktop.ui.tutorial.Screen.SETTINGS -> AppScreen.Settings
}

internal fun MutableState<AppScreen>.setSelectedItem(screen: AppScreen) {
    value = screen
}

internal fun MutableState<AppScreen>.getSelectedSection(): AppScreen = value

internal fun MutableState<String?>.setTextState(text: String?) {
    value = text
}

internal fun MutableState<Boolean>.setFlagState(flag: Boolean) {
    value = flag
}

internal fun MutableState<Boolean>.writeExitDialogVisible(visible: Boolean) {
    value = visible
}

internal fun MutableState<com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist?>.setImportChecklist(
    checklist: com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist?,
) {
    value = checklist
}

internal fun selectStep(step: MutableState<Int?>, index: Int) {
    step.value = index
}

/** Hides the checklist and stores the dismissal for the current checklist version. */
internal fun dismissTutorialChecklist(settings: SettingsRepository, visible: MutableState<Boolean>) {
    TutorialChecklist.setDismissedVersion(settings)
    visible.value = false
}

/**
 * Starts the tour of the screen that is selected now. The guide menu closes and the steps of a
 * checklist tour that was showing are dropped first.
 */
internal fun startCurrentScreenGuidedTour(
    analytics: AnalyticsTracker,
    spotlight: SpotlightController,
    screenState: MutableState<AppScreen>,
    guideActiveState: MutableState<Boolean>,
    stepsState: MutableState<List<SpotlightStep>>,
) {
    guideActiveState.value = false
    stepsState.value = emptyList()
    val screen = screenState.value
    analytics.track(
        AnalyticsEvent.BUTTON_CLICKED,
        mapOf(
            AnalyticsKey.BUTTON_ID.key to "start_guided_tour",
            AnalyticsKey.SCREEN.key to screen.route,
        ),
    )
    spotlight.showTarget(screen)
}

/** Closes the guide menu, shows the checklist and marks the current checklist version seen. */
internal fun openTutorialPanel(
    analytics: AnalyticsTracker,
    settings: SettingsRepository,
    panelVisibleState: MutableState<Boolean>,
    screenState: MutableState<AppScreen>,
    checklistVisibleState: MutableState<Boolean>,
) {
    panelVisibleState.value = false
    checklistVisibleState.value = true
    TutorialChecklist.setSeenVersion(settings)
    analytics.track(
        AnalyticsEvent.BUTTON_CLICKED,
        mapOf(
            AnalyticsKey.BUTTON_ID.key to "open_tutorial_checklist",
            AnalyticsKey.SCREEN.key to screenState.value.route,
        ),
    )
}

/**
 * The Library route. While a workflow is open in the workflow manager, workers, worker and
 * workflow templates, flow controls and catalog workflows are added to its canvas, and the screen
 * leads back to it; with none open, adding is refused with the screen's hint.
 */
@Composable
private fun LibraryRoute(
    onOpenWorkerInBuilder: (String) -> Unit,
    onBackToWorkflow: () -> Unit,
    requestedTab: com.quameren.desktop.ui.screens.builder.addtocanvas.LibraryTab?,
    onRequestedTabConsumed: () -> Unit,
    initialPluginId: String?,
    onInitialPluginConsumed: () -> Unit,
    workflowManager: com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel = koinInject(),
    catalogClient: com.quameren.desktop.data.marketplace.MarketplaceClient = koinInject(),
    dependencyInstaller: com.quameren.desktop.domain.catalog.WorkflowDependencyInstaller = koinInject(),
) {
    val builderState by workflowManager.summaryState.collectAsState()
    // The adds act on the workflow manager's selected tab, so that tab is the target shown.
    val openWorkflow = workflowManager.uiState.collectAsState().value.selectedWorkflow
    val addWorkflowPackage = remember(workflowManager, catalogClient, dependencyInstaller) {
        CatalogEntryProcessor(workflowManager, catalogClient, dependencyInstaller)
    }
    com.quameren.desktop.ui.screens.library.LibraryScreen(
        templates = builderState.templates,
        canAddToCanvas = openWorkflow != null,
        addTargetName = openWorkflow?.name,
        onAddWorkerToCanvas = { pluginId, version -> addLibraryWorker(workflowManager, pluginId, version) },
        onAddWorkerFromTemplate = workflowManager::runWorkerTemplate,
        onDeleteTemplate = workflowManager::removeWorkflow2,
        onWorkerAdded = onBackToWorkflow,
        onAddFlowControlToCanvas = workflowManager::addFlowControl,
        onNavigateBack = onBackToWorkflow.takeIf { openWorkflow != null },
        initialPluginId = initialPluginId,
        onInitialPluginConsumed = onInitialPluginConsumed,
        requestedTab = requestedTab,
        onRequestedTabConsumed = onRequestedTabConsumed,
        workflowTemplates = builderState.workflowTemplates,
        onDeleteWorkflowTemplate = workflowManager::cancelWorkflow,
        onApplyWorkflowTemplate = remember(workflowManager) { ApplyBuilderModelAction(workflowManager) },
        addWorkflowToCanvas = { entry -> addWorkflowPackage(entry).toInstallOutcome() },
        onOpenWorkerInBuilder = onOpenWorkerInBuilder,
    )
}

/** Adds version [version] of the Library's worker [pluginId] to the open workflow's canvas. */
internal fun addLibraryWorker(
    workflowManager: com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel,
    pluginId: String,
    version: String,
) {
    workflowManager.addControl(
        com.quameren.desktop.workerplugins.models.WorkerVersionKey.runtimeId(pluginId, version.toInt()),
    )
}

/** Reports the feedback button's click and the dialog's opening, then shows the feedback dialog. */
internal fun openFeedbackDialog(
    viewModel: com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel,
    visibleState: MutableState<Boolean>,
) {
    viewModel.openFeedback()
    visibleState.value = true
}
