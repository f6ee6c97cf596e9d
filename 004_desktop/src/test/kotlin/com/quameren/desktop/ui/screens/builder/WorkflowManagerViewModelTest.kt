package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.logging.LogLevel
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.logging.NoOpLogger
import com.quameren.desktop.domain.logging.UiLogEntry
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.WorkerItemStatus
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.usecases.builder.ItemShouterWorker
import com.quameren.desktop.domain.usecases.builder.RunHandle
import com.quameren.desktop.domain.usecases.builder.RunRequest
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore
import com.quameren.desktop.domain.usecases.builder.itemization.WorkerItemStore
import com.quameren.desktop.mcp.IpekMcpRunTaskService
import com.quameren.workerplugin.sdk.ExecutionContext
import com.quameren.workerplugin.sdk.ExecutionResult
import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerItemization
import com.quameren.workerplugin.sdk.domain.WorkerItemizationMode
import java.io.File
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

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

/** Runs on IO, except that what is dispatched while held waits until [release]. */
private class HeldDispatcher : CoroutineDispatcher() {
    private val waiting = mutableListOf<Runnable>()
    private var held = false

    fun hold() = synchronized(this) { held = true }

    fun release() = synchronized(this) { held = false; waiting.toList().also { waiting.clear() } }
        .forEach { Dispatchers.IO.dispatch(EmptyCoroutineContext, it) }

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        if (synchronized(this) { held.also { if (it) waiting += block } }) return
        Dispatchers.IO.dispatch(context, block)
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
    private val io = HeldDispatcher()

    /** Agent runs that only report the run id [agentRunId]; run_9 succeeds, any other fails. */
    private var agentRunId = "run_9"
    private val agentRuns = IpekMcpRunTaskService(
        engine.workerTypes, engine.executors, liveLogsRepository = logs,
        executeWorkflow = { _, _, _, onState, _, _, _ ->
            val runId = agentRunId
            onState(WorkflowExecutionState.RunStarted(runId, ""))
            if (runId == "run_9") Result.success(Unit) else Result.failure(IllegalStateException("$runId broke"))
        },
    )
    private val viewModel = engine.viewModel(eventLogger = logs, agentRuns = agentRuns, dispatcher = io)

    init {
        engine.registerNotesWorkers()
    }

    @AfterTest
    fun close() {
        ItemShouterWorker.stalling = emptySet()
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

    /**
     * Opens the project with one per-item worker over a.txt and b.txt and runs it from the canvas,
     * which gives the worker its card state. Then an outside run starts that stalls on b.txt.
     */
    private fun outsideRunAfterCanvasRun(): Triple<String, String, RunHandle> {
        engine.register(
            "com.example.items", ItemShouterWorker::class.java,
            listOf(WorkerInputPort("doc", "Document", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.MANY)), "shout", "shout.txt",
        )
        viewModel.loadProject(project)
        awaitState("the project to open") { it.currentProject?.id == project.id && !it.workflowsLoading }
        viewModel.createWorkflow("Items")
        val workflowId = awaitState("the new workflow's tab") { it.selectedWorkflowId != null }.selectedWorkflowId!!
        viewModel.addControl("com.example.items")
        val worker = awaitState("the worker") { it.workflowTabs[workflowId]!!.workflow.workers.size == 1 }.workflowTabs[workflowId]!!.workflow.workers.single()
        viewModel.setWorkerConfig(worker.id, worker.config.copy(itemization = WorkerItemization(WorkerItemizationMode.PER_ITEM, "doc")))
        awaitState("per item") { it.workflowTabs[workflowId]!!.workflow.workers.single().config.itemization.isPerItem }
        val files = listOf("a.txt", "b.txt").map { File(projectRoot, it).apply { writeText(name) }.absolutePath }
        viewModel.bindInputFiles(worker.id, "doc", files)
        awaitState("the bound files") { it.workflowTabs[workflowId]!!.workflow.inputBindings.isNotEmpty() }
        viewModel.runManually()
        awaitState("the prepared run") { it.workflowTabs[workflowId]!!.pendingRunPreparation != null }
        viewModel.resumeItemizedRun()
        awaitState("the finished canvas run", timeoutMs = 60_000) { state ->
            state.workflowTabs[workflowId]!!.let { !it.isRunning && it.workerStates[worker.id]?.items?.succeeded == 2 && it.executionJob?.isActive != true }
        }
        ItemShouterWorker.stalling = setOf("b.txt")
        val saved = databases.acquire(project.id, projectRoot).use { it.workflowRepository.findWorkflow(workflowId) }!!
        val handle = coordinator.startRun(RunRequest(projectId = project.id, projectRoot = projectRoot, workflowId = workflowId, source = RunSource.EXTERNAL_MCP), saved, UiLoggerContext(NoOpLogger()))
        return Triple(workflowId, worker.id, handle)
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
    fun `two workers added and connected on the canvas are saved in the project database`() {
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
    fun `a prepared run is reviewed, started and its results and logs are shown`() {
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
    fun `a log tag filter narrows the live log the panel shows to what Copy all logs copies`() {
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

    @Test
    fun `with run_10 after run_9 the canvas follows the agent run started last`() {
        val workflowId = designWorkflow()
        val workflow = viewModel.uiState.value.workflowTabs.getValue(workflowId).workflow

        listOf("run_9", "run_10").forEach { runId ->
            agentRunId = runId
            runBlocking {
                val task = agentRuns.startWorkflow(workflow, project)
                agentRuns.waitForTask(task.taskId, timeoutMs = 30_000, terminalOnly = true)
            }
        }

        val tab = awaitState("run_10 on the canvas") { it.workflowTabs[workflowId]!!.executionState is WorkflowExecutionState.Failed }
            .workflowTabs[workflowId]!!
        assertEquals("run_10 broke", tab.workflowError)
    }

    @Test
    fun `an outside run started after a finished canvas run shows as running on the tab`() {
        val (workflowId, _, handle) = outsideRunAfterCanvasRun()
        val runRequestId = handle.stateFlow.value.request.runRequestId
        val tab = awaitState("the outside run on the tab") { it.workflowTabs[workflowId]!!.isRunning }.workflowTabs[workflowId]!!
        assertEquals(runRequestId, tab.runRequestId)
        coordinator.cancelRun(runRequestId)
        runBlocking { withTimeout(60_000) { handle.awaitCompletion() } }
    }

    @Test
    fun `once a stopped outside run has ended, the card's item counts are those of its manifest`() {
        // The outside run is stopped while b.txt runs, after the history has read its manifest.
        val (workflowId, workerId, handle) = outsideRunAfterCanvasRun()
        awaitState("b.txt running and the run's manifest read", timeoutMs = 60_000) { state ->
            val runDir = handle.stateFlow.value.runPath?.let(::File) ?: return@awaitState false
            val items = runCatching { WorkerItemStore(runDir, workerId).buildSummary().items.map { it.status } }.getOrNull()
            items.orEmpty().sorted() == listOf(WorkerItemStatus.RUNNING, WorkerItemStatus.SUCCEEDED) &&
                state.workflowTabs[workflowId]!!.runManifests.any { it.runId == runDir.name && it.status == WorkflowRunStatus.RUNNING }
        }
        // The history reads the run again only after the tab has taken the stop.
        io.hold()
        coordinator.cancelRun(handle.stateFlow.value.request.runRequestId)
        runBlocking { withTimeout(60_000) { handle.awaitCompletion() } }
        awaitState("the stop on the tab") { it.workflowTabs[workflowId]!!.statusMessage == "Agent run cancelled" }
        io.release()

        val final = WorkflowRunStore().readManifest(File(handle.stateFlow.value.runPath!!)).getOrThrow().workerStates.single().items!!
        assertEquals(1 to 1, final.succeeded to final.cancelled)
        awaitState("the final counts on the card") { it.workflowTabs[workflowId]!!.workerStates[workerId]?.items == final }
    }
}
