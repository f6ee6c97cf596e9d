package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.logging.LogLevel
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.workerplugin.sdk.ExecutionContext
import com.quameren.workerplugin.sdk.ExecutionResult
import com.quameren.workerplugin.sdk.WorkerExecutor
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Writes the report that the next worker reads. */
class NotesWriterWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        File(context.outputFolder, context.outputPortPaths.getValue("report")).writeText("quarterly numbers")
        return ExecutionResult.Success()
    }
}

/** Copies the report it is given, upper-cased. */
class NotesShouterWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        val input = File(context.resolvedInputs.ports.getValue("doc").artifacts.single().path)
        File(context.outputFolder, context.outputPortPaths.getValue("loud")).writeText(input.readText().uppercase())
        return ExecutionResult.Success()
    }
}

/** The workflow manager as the app binds it: a project database, the run coordinator and two in-process workers. */
class WorkflowManagerViewModelTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-wmvm").toFile()
    private val project = Project(id = "p1", name = "Project", folderPath = projectRoot.absolutePath)
    private val engine = WorkflowManagerEngine()
    private val databases = engine.databases
    private val coordinator = engine.coordinator
    private val logs = MemoryLogStore()
    private val viewModel = engine.viewModel(eventLogger = logs)

    init {
        engine.registerNotesWorkers()
    }

    @AfterTest
    fun close() {
        viewModel.closeProject()
        coordinator.close()
        databases.closeAll()
        projectRoot.deleteRecursively()
    }

    /** Waits up to [timeoutMs] for [condition] on the view model's state. */
    private fun awaitState(what: String, timeoutMs: Long = 30_000, condition: (BuilderUiState) -> Boolean): BuilderUiState {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val state = viewModel.uiState.value
            if (condition(state)) return state
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what; state: ${viewModel.uiState.value.workflowTabs.values.map { it.statusMessage to it.workflowError }}")
    }

    /** Opens the project, creates a workflow and wires writer → shouter on its canvas. */
    private fun designWorkflow(): String {
        viewModel.loadProject(project)
        awaitState("the project to open") { it.currentProject?.id == project.id && !it.workflowsLoading }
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

    @Test
    fun `job 14 - two workers added and connected on the canvas are saved in the project database`() {
        val workflowId = designWorkflow()

        val saved = databases.acquire(project.id, projectRoot).use { it.workflowRepository.findWorkflow(workflowId) }
        assertNotNull(saved)
        assertEquals("Report flow", saved.name)
        assertEquals(listOf("com.example.writer", "com.example.shouter"), saved.workers.map { it.workerTypeId })
        val (writer, shouter) = saved.workers
        assertEquals(listOf(WorkflowConnection(writer.id, "report", shouter.id, "doc")), saved.connections)
        // Each worker gets its own output folder.
        assertTrue(writer.config.outputFolderName != shouter.config.outputFolderName)
    }

    @Test
    fun `job 15 - a prepared run is reviewed, started and its results and logs are shown`() {
        val workflowId = designWorkflow()

        viewModel.runManually()
        val prepared = awaitState("the prepared run") { it.workflowTabs[workflowId]!!.pendingRunPreparation != null }
            .workflowTabs[workflowId]!!.pendingRunPreparation!!
        assertEquals(listOf("com.example.writer", "com.example.shouter").size, prepared.workerNames.size)
        assertTrue(prepared.requiresFanOutAcknowledgement)

        viewModel.resumeItemizedRun()
        val done = awaitState("the run to finish", timeoutMs = 60_000) {
            val tab = it.workflowTabs[workflowId]!!
            !tab.isRunning && tab.executionState !is WorkflowExecutionState.NotStarted && tab.runRequestId == null &&
                tab.executionJob?.isActive != true
        }.workflowTabs[workflowId]!!
        assertEquals(WorkflowExecutionState.Completed("success"), done.executionState, done.workflowError)
        assertNull(done.pendingRunPreparation)

        // The run history shows the finished run, and its folder holds the connected worker's output.
        val history = awaitState("the run history") { state ->
            state.workflowTabs[workflowId]!!.runManifests.isNotEmpty()
        }.workflowTabs[workflowId]!!
        val manifest = history.runManifests.last()
        val shouter = history.workflow.workers[1]
        assertEquals("QUARTERLY NUMBERS", File(manifest.runPath, "${shouter.config.outputFolderName}/loud.txt").readText())
        awaitState("the run's entries in the logs panel") { it.logEntries.isNotEmpty() }
    }

    @Test
    fun `a prepared run whose workflow changed before the start is refused as stale and nothing runs`() {
        val workflowId = designWorkflow()
        viewModel.runManually()
        awaitState("the prepared run") { it.workflowTabs[workflowId]!!.pendingRunPreparation != null }

        // A third worker after the review changes the run spec the user approved.
        viewModel.addControl("com.example.writer")
        awaitState("the third worker") { it.workflowTabs[workflowId]!!.workflow.workers.size == 3 }
        viewModel.resumeItemizedRun()

        val tab = awaitState("the refusal") { it.workflowTabs[workflowId]!!.workflowError?.startsWith("The prepared run became stale") == true }
            .workflowTabs[workflowId]!!
        assertTrue(!tab.isRunning)
        assertTrue(coordinator.currentSnapshots().none { it.request.workflowId == workflowId })
    }

    @Test
    fun `a closed project opens again with its workflows and their earlier runs`() {
        val workflowId = designWorkflow()
        viewModel.runManually()
        awaitState("the prepared run") { it.workflowTabs[workflowId]!!.pendingRunPreparation != null }
        viewModel.resumeItemizedRun()
        val runId = awaitState("the finished run in the history", timeoutMs = 60_000) {
            val tab = it.workflowTabs[workflowId]!!
            !tab.isRunning && tab.runSummaries.isNotEmpty()
        }.workflowTabs[workflowId]!!.runSummaries.single().runId
        viewModel.closeProject()
        awaitState("the project to close") { it.currentProject == null && it.workflowTabs.isEmpty() }

        viewModel.loadProject(project)
        val reopened = awaitState("the earlier run after reopening") { it.workflowTabs[workflowId]?.runSummaries?.isNotEmpty() == true }
        assertEquals(2, reopened.workflowTabs.getValue(workflowId).workflow.workers.size)
        assertEquals(listOf(runId), reopened.workflowTabs.getValue(workflowId).runSummaries.map { it.runId })
    }

    @Test
    fun `a workflow saved as a template is applied to another workflow with its workers and connection`() {
        val sourceId = designWorkflow()
        viewModel.startWorkflowRun("Report pair", "writer and shouter", false, null)
        val template = awaitState("the saved template") { it.workflowTemplates.isNotEmpty() }.workflowTemplates.single()
        assertEquals("Report pair", template.templateName)
        assertEquals(2, template.workerCount)

        viewModel.createWorkflow("Copy")
        val copyId = awaitState("the second workflow") { it.selectedWorkflowId != null && it.selectedWorkflowId != sourceId }
            .selectedWorkflowId!!
        viewModel.applyWorkflowTemplate(template)
        val copy = awaitState("the applied template") { it.workflowTabs[copyId]!!.workflow.workers.size == 2 }
            .workflowTabs[copyId]!!.workflow
        assertEquals(listOf("com.example.writer", "com.example.shouter"), copy.workers.map { it.workerTypeId })
        assertEquals(1, copy.connections.size)
        val stored = databases.acquire(project.id, projectRoot).use { it.workflowRepository.findWorkflow(copyId) }
        assertEquals(copy.workers.map { it.id }, stored!!.workers.map { it.id })
    }

    @Test
    fun `job 15 - a log tag filter narrows the live log the panel shows to what Copy all logs copies`() {
        viewModel.loadProject(project)
        awaitState("the project to open") { it.currentProject?.id == project.id && !it.workflowsLoading }
        viewModel.createWorkflow("Items")
        val workflowId = awaitState("the new workflow's tab") { it.selectedWorkflowId != null }.selectedWorkflowId!!
        listOf("a", "c", "a", "c", "c").forEach { item ->
            logs.append(UiLogEntry(workflowId = workflowId, projectId = project.id, depth = 0, tags = listOf("Merger", "item:$item"), message = "read $item", type = LogLevel.INFO))
        }
        awaitState("the live log") { it.logEntries.size == 5 }

        viewModel.toggleLogFilter("item:c")
        val filtered = awaitState("the filtered log") { it.logSources == setOf("item:c") }
        assertEquals(listOf("read c", "read c", "read c"), filtered.logEntries.map { it.message })
        assertEquals(viewModel.currentLogs(), filtered.logEntries)
        // The other item's chip stays offered.
        assertTrue("item:a" in filtered.logFields)
    }
}
