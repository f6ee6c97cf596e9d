package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.mutableStateOf
import com.quameren.dashboard.sdk.ActionResult
import com.quameren.dashboard.sdk.ActionStep
import com.quameren.desktop.dashboard.CapabilityGrantSet
import com.quameren.desktop.dashboard.DashboardActionService
import com.quameren.desktop.dashboard.DashboardActionStepExecutor
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.ui.navigation.DashboardOpenRunCollector
import com.quameren.desktop.ui.navigation.NavItem
import com.quameren.desktop.ui.screens.builder.components.DesignerUiState
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** The Workflows route's own logic over the workflow manager: the files panel, the run summary and the canvas run selector. */
class BuilderNavigationScreenTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-builder-nav").toFile()
    private val project = Project(id = "p-nav", name = "Nav", folderPath = projectRoot.absolutePath)
    private val engine = WorkflowManagerEngine()
    private val viewModel = engine.viewModel()

    init {
        engine.registerNotesWorkers()
    }

    @AfterTest
    fun close() {
        viewModel.closeProject()
        engine.coordinator.close()
        engine.databases.closeAll()
        projectRoot.deleteRecursively()
    }

    private fun awaitState(what: String, timeoutMs: Long = 30_000, condition: (BuilderUiState) -> Boolean): BuilderUiState {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val state = viewModel.uiState.value
            if (condition(state)) return state
            Thread.sleep(20)
        }
        val tab = viewModel.uiState.value.selectedTab
        throw AssertionError("Timed out waiting for $what; tab: ${tab?.statusMessage}, ${tab?.workflowError}, canvas run ${tab?.selectedCanvasRunId}, loading ${tab?.runHistoryLoading}, manifests ${tab?.runManifests?.map { it.runId }}, summaries ${tab?.runSummaries?.map { it.runId }}")
    }

    private fun openProject() {
        viewModel.loadProject(project)
        awaitState("the project to open") { it.currentProject?.id == project.id && !it.workflowsLoading }
    }

    /** Creates writer → shouter and runs it once through the review dialog's Run. */
    private fun designWorkflow(): String {
        viewModel.createWorkflow("Report flow")
        val workflowId = awaitState("the new workflow's tab") { it.selectedWorkflowId != null }.selectedWorkflowId!!
        viewModel.addControl("com.example.writer")
        awaitState("the writer") { it.workflowTabs[workflowId]!!.workflow.workers.size == 1 }
        viewModel.addControl("com.example.shouter")
        val workers = awaitState("the shouter") { it.workflowTabs[workflowId]!!.workflow.workers.size == 2 }
            .workflowTabs[workflowId]!!.workflow.workers
        viewModel.addConnection(workers[0].id, "report", workers[1].id, "doc")
        awaitState("the connection") { it.workflowTabs[workflowId]!!.workflow.connections.isNotEmpty() }
        return workflowId
    }

    private fun runOnce(workflowId: String, runsBefore: Int): BuilderUiState {
        viewModel.runManually()
        awaitState("the prepared run") { it.selectedTabDetails != null }
        viewModel.resumeItemizedRun()
        awaitState("the run to finish", timeoutMs = 60_000) {
            val tab = it.workflowTabs[workflowId]!!
            !tab.isRunning && tab.executionState is WorkflowExecutionState.Completed && tab.executionJob?.isActive != true
        }
        return awaitState("the run in the history") { state ->
            state.runSummaries.size > runsBefore && state.runManifests.any { it.status == WorkflowRunStatus.SUCCEEDED }
        }
    }

    @Test
    fun `the files panel lists the opened project's folder and follows new files`() {
        File(projectRoot, "brief.txt").writeText("notes")
        openProject()

        val tree = awaitState("the file tree") { it.fileTree?.children?.any { child -> child.name == "brief.txt" } == true }
        assertEquals(projectRoot.canonicalPath, File(tree.fileTree!!.path).canonicalPath)
        assertTrue(tree.fileTree!!.path in tree.expandedPaths)

        // The panel follows the project folder: a file added on disk shows up without a reload.
        // The watch may start after the first file lands, so a new one is added each second.
        val seen = (1..20).any { attempt ->
            File(projectRoot, "added-$attempt.csv").writeText("a,b")
            runCatching {
                awaitState("an added file", timeoutMs = 1_000) { state -> state.fileTree?.children?.any { it.name.startsWith("added-") } == true }
            }.isSuccess
        }
        assertTrue(seen, "no file added to the project folder showed up in the files panel")

        viewModel.closeProject()
        awaitState("the project to close") { it.currentProject == null }
    }

    @Test
    fun `the last successful run is summarized for the files panel and an older run can be put on the canvas`() {
        openProject()
        val workflowId = designWorkflow()
        val first = runOnce(workflowId, runsBefore = 0)
        val firstRunId = first.runManifests.last { it.status == WorkflowRunStatus.SUCCEEDED }.runId

        // The sidebar's result card: the workflow ends in the shouter, whose one file is the result.
        val summary = assertNotNull(BuilderNavigationScreen.summarizeRun(first.runManifests.last()))
        assertEquals("Report flow", summary.workflowName)
        assertEquals("loud.txt", File(assertNotNull(summary.primaryResultPath)).name)
        assertEquals("QUARTERLY NUMBERS", File(summary.primaryResultPath!!).readText())
        // No output was marked as the workflow result, so this is the last step's output.
        assertFalse(summary.isPrimaryResult)

        // A worker card's retry (run id, worker id) opens the item retry review for that run's folder.
        val shouterId = first.selectedWorkflow!!.workers[1].id
        BuilderNavigationScreen.retryFailedItems(viewModel, first, firstRunId, shouterId)
        val review = assertNotNull(awaitState("the item retry review") { it.selectedTabMetadata != null }.selectedTabMetadata)
        assertEquals(shouterId, review.workerId)
        assertEquals(File(first.runSummaries.single().runPath).name, review.sourceRunId)
        viewModel.pauseRun()
        awaitState("the review to close") { it.selectedTabMetadata == null }

        val second = runOnce(workflowId, runsBefore = 1)
        val secondRunId = second.runSummaries.map { it.runId }.first { it != firstRunId }
        awaitState("the history refresh") { it.selectedTab?.runHistoryLoading == false && it.tabStatus == secondRunId }
        // A late state of the second run may still put that run on the canvas; the choice is made again then.
        val shown = (1..3).firstNotNullOfOrNull {
            viewModel.selectCanvasRun(firstRunId)
            runCatching {
                awaitState("the first run on the canvas", timeoutMs = 10_000) { state ->
                    state.tabStatus == firstRunId && state.selectedTab?.runHistoryLoading == false &&
                        state.runManifests.any { it.runId == firstRunId }
                }
            }.getOrNull()
        } ?: awaitState("the first run on the canvas") { it.tabStatus == firstRunId }
        assertEquals(2, shown.runSummaries.size)

        // Worker logs opened from the canvas now come from the selected run.
        val shouter = shown.selectedWorkflow!!.workers[1]
        viewModel.showWorkerLogs(shouter.id)
        awaitState("the first run's worker logs") { it.historicalRunId == firstRunId }

        // "Live workflow" on the run selector passes a blank id: no run is selected from then on.
        viewModel.selectCanvasRun("")
        assertEquals(null, viewModel.uiState.value.tabStatus)
        awaitState("the live workflow after the refresh") { it.selectedTab?.runHistoryLoading == false && it.tabStatus == null }
    }

    @Test
    fun `a reopened project selects its first workflow, so the shown tab is the one Run acts on`() {
        openProject()
        val workflowId = designWorkflow()
        viewModel.closeProject()
        awaitState("the project to close") { it.currentProject == null }

        viewModel.loadProject(project)
        val reopened = awaitState("the workflows to load") { it.workflowTabs.containsKey(workflowId) }
        assertEquals(workflowId, reopened.selectedWorkflowId)
        viewModel.runManually()
        assertEquals(workflowId, awaitState("the prepared run") { it.selectedTabDetails != null }.selectedTabDetails!!.workflowId)
    }

    @Test
    fun `a dashboard's run link opens that run on the Workflows route, with the app's project loaded first`() = runBlocking {
        val projects = ProjectRepositoryImpl(SettingsPreferenceStore(PropertiesSettings(Properties())), engine.databases, { AutoCloseable {} }, {})
        val opened = projects.createProject("Nav", projectRoot.absolutePath).getOrThrow().also { projects.openProject(it.id) }
        viewModel.loadProject(opened)
        awaitState("the project to open") { it.currentProject?.id == opened.id && !it.workflowsLoading }
        val workflowId = designWorkflow()
        val runId = runOnce(workflowId, runsBefore = 0).runManifests.last().runId
        // As after a restart: the app has the project open, the workflow manager has not.
        viewModel.closeProject()
        awaitState("the project to close") { it.currentProject == null }

        // What the app listens with, and the OpenRun plan a Run health link posts, run by the route's action service.
        val screen = mutableStateOf(NavItem.Dashboard)
        val panelPage = mutableStateOf<DesignerUiState?>(null)
        val listener = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) {
            DashboardActionStepExecutor.openRuns.collect(DashboardOpenRunCollector(viewModel, screen, panelPage, projects))
        }
        val actions = DashboardActionService(
            projectId = opened.id, projectRoot = File(opened.folderPath), databaseId = "run-health", databaseManager = engine.databases,
            catalog = engine.workerTypes, runStarter = engine.coordinator, logger = MemoryLogStore(), queryService = ProjectDbStore(),
            sessionProvider = { CapabilityGrantSet() },
        )
        actions.reconcileProjection(actions.reconcilePlan(ActionResult.Plan(listOf(ActionStep.OpenRun(workflowId, runId))), null), null)

        awaitState("the run on the canvas") { it.currentProject?.id == opened.id && it.selectedWorkflowId == workflowId && it.tabStatus == runId }
        listener.cancel()
        assertEquals(NavItem.WorkflowManager, screen.value)
        assertEquals(DesignerUiState.CANVAS, panelPage.value)
    }
}
