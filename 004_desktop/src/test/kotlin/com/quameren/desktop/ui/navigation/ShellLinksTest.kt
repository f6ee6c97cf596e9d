package com.quameren.desktop.ui.navigation

import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import androidx.compose.runtime.mutableStateOf
import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardCatalogStore
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.plan.ProjectDocumentLink
import com.quameren.desktop.ui.screens.builder.WorkflowManagerEngine
import com.quameren.desktop.ui.screens.builder.WorkflowTabState
import com.quameren.desktop.ui.screens.builder.addtocanvas.LibraryTab
import com.quameren.desktop.ui.screens.overview.AvailabilityCheckCoroutine
import com.quameren.desktop.ui.screens.builder.components.DesignerUiState
import com.quameren.desktop.ui.screens.workerdesigner.WorkerDesignerUiState
import com.quameren.desktop.ui.spotlight.SpotlightController
import com.quameren.desktop.ui.spotlight.SpotlightStep
import com.quameren.desktop.ui.spotlight.SpotlightTourStore
import com.quameren.desktop.ui.tutorial.ChecklistRegistry
import com.quameren.desktop.ui.tutorial.ChecklistItem
import com.quameren.desktop.ui.tutorial.Screen
import com.quameren.desktop.ui.tutorial.TourTarget
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The checklist's "Show me" and the project document's links to workflows, dashboards and workers. */
class ShellLinksTest {
    private val workDir: File = Files.createTempDirectory("ipek-shell-links").toFile()
    private val collectors = CoroutineScope(Dispatchers.Default)

    @AfterTest
    fun tearDown() {
        collectors.cancel()
        workDir.deleteRecursively()
    }

    private class TutorialStates {
        val spotlight = SpotlightController(SpotlightTourStore(SettingsPreferenceStore(PropertiesSettings(Properties()))))
        val screen = mutableStateOf(NavItem.Plan)
        val page = mutableStateOf<DesignerUiState?>(null)
        val libraryTab = mutableStateOf(LibraryTab.MY_WORKERS)
        val index = mutableStateOf<Int?>(null)
        val workerDesigner = mutableStateOf(WorkerDesignerUiState())
        val steps = mutableStateOf<List<SpotlightStep>>(emptyList())
        val action = OpenTutorialItemAction(spotlight, screen, page, libraryTab, index, workerDesigner, steps)
    }

    private fun item(id: String): ChecklistItem = ChecklistRegistry.items.first { it.id == id }

    @Test
    fun `show me opens the item's screen and tab and starts that screen's tour at the item's step`() {
        val states = TutorialStates()
        states.spotlight.showTarget(NavItem.Settings)

        states.action(item("download_demo_workers"))

        assertEquals(NavItem.Library, states.screen.value)
        assertEquals(LibraryTab.MARKETPLACE, states.libraryTab.value)
        // The screen tour that was showing is dropped.
        assertNull(states.spotlight.currentTarget)
        assertEquals("library_tab_marketplace", states.steps.value[states.index.value!!].targetKey)

        states.action(item("see_logs"))
        assertEquals(NavItem.WorkflowManager, states.screen.value)
        assertEquals(DesignerUiState.EXECUTION_LOGS, states.page.value)
        assertEquals("builder_logs_tab", states.steps.value[states.index.value!!].targetKey)
    }

    @Test
    fun `the builder's code preview step waits for an open worker, and an item without a screen changes nothing`() {
        val states = TutorialStates()
        val preview = ChecklistItem("preview", "Preview", "", Screen.BUILDER, TourTarget.BUILDER_CODE_PREVIEW)

        states.action(preview)
        assertEquals(NavItem.Builder, states.screen.value)
        assertEquals("designer_create_worker", states.steps.value[states.index.value!!].targetKey)

        states.steps.value = emptyList()
        states.action(ChecklistItem("nowhere", "Nowhere", "", screen = null, target = TourTarget.RUN_WORKFLOW))
        assertEquals(NavItem.Builder, states.screen.value)
        assertTrue(states.steps.value.isEmpty())
    }

    private class LinkStates {
        val page = mutableStateOf<DesignerUiState?>(null)
        val screen = mutableStateOf(NavItem.Plan)
        val dashboards = mutableStateOf<List<DashboardDescriptor>>(emptyList())
        val dashboardId = mutableStateOf<String?>(null)
        val libraryName = mutableStateOf<String?>(null)
    }

    @Test
    fun `document links open an open workflow, a listed dashboard and Run health, while missing items and recordings write nothing and the overview says so`() = runBlocking {
        val project = Project(id = "p1", name = "Links", folderPath = File(workDir, "project").apply { mkdirs() }.path)
        val dashboard = DashboardCatalogStore(File(project.folderPath)).createDashboard("Sales")
        val viewModel = WorkflowManagerEngine().viewModel()
        val workflow = Workflow(id = "wf1", name = "Fetch")
        viewModel.uiState.update {
            it.copy(
                currentProject = project,
                workflowTabs = mapOf("wf1" to WorkflowTabState(workflowId = "wf1", workflow = workflow, executableWorkflow = workflow)),
            )
        }
        // The shell collects the workflow manager's state; the handler reads what it last saw.
        val builderState = mutableStateOf(viewModel.summaryState.value)
        collectors.launch { viewModel.summaryState.collect { builderState.value = it } }
        while (builderState.value.workflowTabs.isEmpty()) kotlinx.coroutines.delay(10)
        val packages = WorkerPluginPackageManager(
            ioDispatcher = Dispatchers.IO,
            workerLibraryDir = File(workDir, "library"),
            provenanceStore = WorkerProvenanceStore(File(workDir, "library"), Dispatchers.IO),
            appVersion = "1.0.0",
        )
        val states = LinkStates()
        val handler = PlanItemSelectionHandler(
            viewModel, packages, states.page, states.screen, DashboardCatalogStore(File(project.folderPath)), builderState,
            states.dashboards, states.dashboardId, states.libraryName,
        )

        fun link(raw: String) = ProjectDocumentLink.parse(raw)!!

        assertFalse(handler.handlePlanItem(link("ipek://workflow/missing")))
        assertFalse(handler.handlePlanItem(link("ipek://dashboard/missing")))
        assertFalse(handler.handlePlanItem(link("ipek://worker/com.example.absent")))
        assertFalse(handler.handlePlanItem(link("ipek://recording/20260101-120000")))
        assertEquals(NavItem.Plan, states.screen.value)
        assertNull(states.page.value)
        assertNull(states.dashboardId.value)
        assertNull(states.libraryName.value)
        // The overview checks a clicked link through the handler and shows why it did not open.
        val error = mutableStateOf<String?>(null)
        val check = mutableStateOf<suspend (ProjectDocumentLink) -> Boolean>(handler::handlePlanItem)
        AvailabilityCheckCoroutine(link("ipek://workflow/missing"), check, error).checkAvailability()
        assertEquals("This workflow is no longer available.", error.value)

        assertTrue(handler.handlePlanItem(link("ipek://dashboard/${dashboard.id}")))
        assertEquals(NavItem.Dashboard, states.screen.value)
        assertEquals(dashboard.id, states.dashboardId.value)
        assertTrue(states.dashboards.value.any { it.id == dashboard.id })
        // The built-in Run health is a tab too, so its link opens it.
        assertTrue(handler.handlePlanItem(link("ipek://dashboard/run-health")))
        assertEquals("run-health", states.dashboardId.value)

        assertTrue(handler.handlePlanItem(link("ipek://workflow/wf1")))
        assertEquals(NavItem.WorkflowManager, states.screen.value)
        assertEquals(DesignerUiState.CANVAS, states.page.value)
        assertEquals("wf1", viewModel.uiState.value.selectedWorkflowId)
    }
}
