package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.dashboard.CapabilityGrantSet
import com.quameren.desktop.dashboard.DashboardActionService
import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardSession
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.dashboard.DashboardCatalogStore
import com.quameren.desktop.dashboard.resetDashboardData
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.logging.LogStore
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.ui.navigation.DashboardLoader
import com.quameren.desktop.ui.navigation.WorkflowItemCollector
import com.quameren.desktop.ui.navigation.copyToClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The dashboard tabs of one project: its catalog (`.ipek/dashboards.json`) with the built-in Run
 * health, and what the tabs do to it. Deleting a project dashboard also removes its folder (source,
 * builds), its last good data and publication candidates; Run health is only hidden.
 */
class DashboardCatalogModel(
    private val project: Project,
    private val analytics: AnalyticsTracker? = null,
    private val appDataDirectory: File? = null,
) {
    private val projectRoot = File(project.folderPath)
    internal val catalog = DashboardCatalogStore(projectRoot)

    /**
     * The tabs in order, with why the catalog could not be read: then Run health, which needs no
     * catalog, is the only tab.
     */
    suspend fun load(): Pair<List<DashboardDescriptor>, String?> = withContext(Dispatchers.IO) {
        val listed = DashboardLoader(catalog).loadDashboards(this)
        if (listed.isNotEmpty()) {
            listed to null
        } else {
            val reason = runCatching { catalog.listVisibleDashboards() }.exceptionOrNull()?.message
            listOf(DashboardCatalogStore.runHealthDescriptor()) to (reason ?: "The dashboard list could not be read.")
        }
    }

    fun create(title: String): Result<DashboardDescriptor> = runCatching {
        catalog.createDashboard(title)
    }.onSuccess {
        analytics?.track(AnalyticsEvent.DASHBOARD_CREATED, mapOf("origin" to "dashboard_tab", "dashboard_id" to it.id))
    }

    fun rename(dashboardId: String, title: String): Result<DashboardDescriptor> = runCatching {
        catalog.renameDashboard(dashboardId, title)
    }

    fun delete(dashboardId: String): Result<Unit> = runCatching {
        if (dashboardId == RUN_HEALTH_ID) {
            catalog.setRunHealthHidden(true)
            return@runCatching
        }
        val removed = catalog.requireDashboard(dashboardId)
        require(catalog.deleteDashboard(dashboardId)) { "The dashboard no longer exists." }
        val store = DashboardStore(project.id, projectRoot, null, dashboardId)
        // The catalog entry comes back when the folder can't be removed, so no tab loses its files unseen.
        val deleted = runCatching { store.deleteDirectory() }
        if (deleted.getOrNull() != true) {
            runCatching { catalog.restoreDashboard(removed.id, removed.title) }
            deleted.getOrThrow()
            error("Ipek could not delete the dashboard folder.")
        }
        appDataDirectory?.let { resetDashboardData(project.id, dashboardId, it) } ?: resetDashboardData(project.id, dashboardId)
    }

    fun showRunHealth(): Result<Unit> = runCatching { catalog.setRunHealthHidden(false) }

    /** The AI prompt for the selected tab: a new dashboard from Run health, else improving this one. */
    fun promptFor(dashboard: DashboardDescriptor?): String =
        if (dashboard == null || dashboard.isBuiltIn) createDashboardPrompt() else improveDashboardPrompt(dashboard.title, dashboard.id)

    companion object {
        const val RUN_HEALTH_ID = "run-health"
    }
}

/**
 * The Dashboard route: the open project's dashboard tabs, and a session with its render server for
 * the selected one, shown by [DashboardScreen].
 */
@Composable
fun DashboardRoute(
    projectRepository: ProjectRepository = koinInject(),
    settings: SettingsRepository = koinInject(),
    analytics: AnalyticsTracker = koinInject(),
    projectDbStore: ProjectDbStore = koinInject(),
    automationStore: AutomationStore = koinInject(),
    databaseManager: ProjectDatabaseManager = koinInject(),
    workerTypes: WorkerTypeRegistry = koinInject(),
    runCoordinator: WorkflowRunCoordinator = koinInject(),
    logStore: LogStore = koinInject(),
    requestedDashboardId: String? = null,
) {
    val project = remember { projectRepository.getCurrentProject() }
    if (project == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Open a project to see its dashboards.", style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    val model = remember(project.id) { DashboardCatalogModel(project, analytics) }
    val dashboardsState = remember(model) { mutableStateOf<Pair<List<DashboardDescriptor>, String?>?>(null) }
    val selectedState = remember(model, requestedDashboardId) { mutableStateOf(requestedDashboardId ?: "") }
    val revisionState = remember(model) { mutableStateOf(0) }
    LaunchedEffect(model, revisionState.value) { dashboardsState.value = model.load() }
    val (dashboards, catalogError) = dashboardsState.value ?: return
    val selected = dashboards.firstOrNull { it.id == selectedState.value } ?: dashboards.first()
    val session = remember(project.id, selected.id) {
        val projectRoot = File(project.folderPath)
        val dashboardStore = DashboardStore(project.id, projectRoot, settings, selected.id)
        val actions = DashboardActionService(
            projectId = project.id,
            projectRoot = projectRoot,
            databaseId = selected.id,
            databaseManager = databaseManager,
            catalog = workerTypes,
            runStarter = runCoordinator,
            logger = logStore,
            queryService = projectDbStore,
            sessionProvider = {
                // What the user granted the active build on this computer.
                dashboardStore.currentManifest()?.let { manifest ->
                    val grants = dashboardStore.grantsFor(manifest)
                    CapabilityGrantSet(grants.runsWorkflows, grants.networkHosts, grants.datastoreWrite)
                } ?: CapabilityGrantSet()
            },
            // The values and secrets saved on the dashboard's settings page.
            linkResolver = dashboardStore::actionSetting,
            pathResolver = dashboardStore::actionSecret,
        )
        DashboardSession(
            projectId = project.id,
            dataDirectory = projectRoot,
            dashboardId = selected.id,
            projectDbStore = projectDbStore,
            automationStore = automationStore,
            projectionReconciler = actions,
            settingsRepository = settings,
            analytics = analytics,
            existenceCheck = { model.catalog.findDashboard(selected.id) != null },
        )
    }
    DisposableEffect(session) { onDispose { session.close() } }
    LaunchedEffect(session) {
        withContext(Dispatchers.IO) { session.startServer() }
        session.trackDashboardViewed()
    }
    // A Run of this project that finishes while the dashboard is open marks it as behind its Run history.
    LaunchedEffect(session) {
        runCoordinator.states.collect(WorkflowItemCollector(Ref.ObjectRef<Set<String>>().apply { element = emptySet() }, project.id, session))
    }
    val sessionState by session.state.collectAsState()
    fun reloadAfter(result: Result<*>) {
        if (result.isSuccess) revisionState.value++
    }
    DashboardScreen(
        session = session,
        sessionState = sessionState,
        dashboards = dashboards,
        selectedDashboardId = selected.id,
        catalogError = catalogError,
        onSelectDashboard = { selectedState.value = it },
        onCreateDashboard = { title ->
            model.create(title).also { result ->
                result.onSuccess { selectedState.value = it.id }
                reloadAfter(result)
            }
        },
        onRenameDashboard = { id, title -> model.rename(id, title).also(::reloadAfter) },
        onDeleteDashboard = { id -> model.delete(id).also(::reloadAfter) },
        onShowRunHealth = {
            model.showRunHealth().also { result ->
                result.onSuccess { selectedState.value = DashboardCatalogModel.RUN_HEALTH_ID }
                reloadAfter(result)
            }
        },
        onCopyAiPrompt = { copyToClipboard(model.promptFor(selected)) },
    )
}
