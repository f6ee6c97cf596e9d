package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.catalog.toInstallOutcome
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.mcp.IpekMcpConnectionTracker
import com.quameren.desktop.mcp.IpekMcpController
import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.ui.navigation.NavItem as AppScreen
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
import com.quameren.desktop.ui.tutorial.TutorialChecklistPanel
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
    val importPlanState = remember { mutableStateOf(false) }
    // The worker plug-in the Builder opens next, handed over by another screen.
    val pluginToOpenState = remember { mutableStateOf<String?>(null) }
    // The Library tab and the worker the Library shows next, asked for by the canvas.
    val libraryTabRequestState = remember { mutableStateOf<com.quameren.desktop.ui.screens.builder.addtocanvas.LibraryTab?>(null) }
    val libraryPluginState = remember { mutableStateOf<String?>(null) }
    // The page the workflow panel shows when the Workflows route opens next.
    val workflowPanelPageState = remember { mutableStateOf<com.quameren.desktop.ui.screens.builder.components.DesignerUiState?>(null) }
    val projects by projectRepository.observeProjects().collectAsState(emptyList())
    val scope = rememberCoroutineScope()

    // Every screen change is reported once, including the first screen.
    LaunchedEffect(screenState.value) {
        analytics.track(
            AnalyticsEvent.SCREEN_VIEWED,
            mapOf(AnalyticsKey.SCREEN.key to screenState.value.route),
        )
    }

    // The recorder's events switch between Overview and Recordings and minimize or restore the window.
    LaunchedEffect(planViewModel) {
        planViewModel.events.collect(PlanEventCollector(planViewModel, screenState))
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
                }
                if (checklistVisibleState.value) {
                    Row(Modifier.fillMaxHeight()) {
                        TutorialChecklistPanel(
                            settingsRepository = settings,
                            projectOpen = false,
                            onClose = { dismissTutorialChecklist(settings, checklistVisibleState) },
                            onNavigate = { item ->
                                item.screen?.let { screenState.setSelectedItem(screenFor(it)) }
                            },
                            onProgressChanged = { done, _ -> selectStep(progressState, done) },
                            modifier = Modifier.width(checklistWidthState.value).testTag("tutorial-checklist"),
                        )
                        VerticalResizeHandle({ delta ->
                            checklistWidthState.value = clampPaneWidth(checklistWidthState.value + delta, 340.dp, 680.dp)
                        })
                    }
                }
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // The AI connection pill sits above every screen; screens with their own top
                    // bar show it there through the same slot.
                    CompositionLocalProvider(pillSlotLocal provides { ShellAiConnectionPill { navigateTo(analytics, screenState, AppScreen.Settings) } }) {
                        Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.End) {
                            AiConnectionPillSlot(Modifier.spotlightTarget("project_tour_ai_connection"))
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
                            AppScreen.Plan -> com.quameren.desktop.ui.screens.overview.OverviewScreen(
                                onExport = { exportProjectState.value = projectRepository.getCurrentProject() },
                                onAddPackage = { importPackageState.value = true },
                                onImportPlan = { importPlanState.value = true },
                                onOpenWorkflows = { navigateTo(analytics, screenState, AppScreen.WorkflowManager) },
                                onOpenDashboard = { navigateTo(analytics, screenState, AppScreen.Dashboard) },
                            )
                            AppScreen.Recordings -> com.quameren.desktop.ui.screens.recordings.RecordingsScreen()
                            AppScreen.Builder -> com.quameren.desktop.ui.screens.workerdesigner.WorkerDesignerScreen(
                                pluginIdToOpen = pluginToOpenState.value,
                                onPluginIdToOpenConsumed = { pluginToOpenState.value = null },
                                onCopyAiPrompt = ::copyToClipboard,
                            )
                            AppScreen.ProjectData -> com.quameren.desktop.ui.screens.projectdata.ProjectDataScreen()
                            AppScreen.Settings -> SettingsScreen()
                            AppScreen.Dashboard -> com.quameren.desktop.ui.screens.dashboard.DashboardRoute()
                            AppScreen.Library -> LibraryRoute(
                                onOpenWorkerInBuilder = { pluginId ->
                                    pluginToOpenState.value = pluginId
                                    navigateTo(analytics, screenState, AppScreen.Builder)
                                },
                                onBackToWorkflow = {
                                    workflowPanelPageState.value = com.quameren.desktop.ui.screens.builder.components.DesignerUiState.CANVAS
                                    navigateTo(analytics, screenState, AppScreen.WorkflowManager)
                                },
                                requestedTab = libraryTabRequestState.value,
                                onRequestedTabConsumed = { libraryTabRequestState.value = null },
                                initialPluginId = libraryPluginState.value,
                                onInitialPluginConsumed = { libraryPluginState.value = null },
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
                                    libraryPluginState.value = pluginId
                                    navigateTo(analytics, screenState, AppScreen.Library)
                                },
                                requestedWorkflowPanelPage = workflowPanelPageState.value,
                                onRequestedWorkflowPanelPageConsumed = { workflowPanelPageState.value = null },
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
            if (importPackageState.value) {
                showImportProjectDialog(
                    existingProjects = projects,
                    onDismiss = { importPackageState.value = false },
                    onOpenProject = { project ->
                        importPackageState.value = false
                        scope.launch { projectRepository.openProject(project.id) }
                    },
                    currentProjectName = projectRepository.getCurrentProject()?.name,
                )
            }
            if (importPlanState.value) {
                com.quameren.desktop.ui.screens.projects.AutomationPlanImportDialog(
                    onDismiss = { importPlanState.value = false },
                    onOpenProject = { project ->
                        importPlanState.value = false
                        scope.launch { projectRepository.openProject(project.id) }
                    },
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
        onApplyWorkflowTemplate = workflowManager::applyWorkflowTemplate,
        onDeleteWorkflowTemplate = workflowManager::cancelWorkflow,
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
