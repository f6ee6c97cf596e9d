package com.quameren.desktop.mcp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.ExecutionContext
import com.quameren.workerplugin.sdk.ExecutionResult
import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Agent run tasks started through the run coordinator, as the app wires them. */
class IpekMcpRunTaskServiceTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-mcp-tasks").toFile()
    private val project = Project(id = "p1", name = "Project", folderPath = projectRoot.absolutePath)
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val databases = ProjectDatabaseManager()
    private val runner = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors)
    private val coordinator = WorkflowRunCoordinator(
        databaseManager = databases,
        planner = workerTypes,
        workerLeases = WorkerRuntimeManager(executors),
        executor = runner,
    )
    private val service = IpekMcpRunTaskService(
        workerTypeRegistry = workerTypes,
        executorRegistry = executors,
        liveLogsRepository = MemoryLogStore(),
        executeWorkflow = { _, _, _, _, _, _, _ -> error("The coordinator runs every task here.") },
        workflowRunCoordinator = coordinator,
    )
    private val workflow = Workflow(
        id = "wf-report",
        name = "Report",
        workers = listOf(WorkerInstance(id = "writer", workerTypeId = "com.example.report", config = WorkerConfig("writer-out"))),
    )

    init {
        register("com.example.report", ReportWriterWorker::class.java, emptyList())
        register("com.example.broken", BrokenReportWorker::class.java, emptyList())
        register("com.example.reader", ReportWriterWorker::class.java, listOf(WorkerInputPort("doc", "Document", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE)))
        databases.acquire(project.id, projectRoot).use { lease -> runBlocking { lease.workflowRepository.saveWorkflow(workflow) } }
    }

    private fun register(id: String, type: Class<out WorkerExecutor>, inputs: List<WorkerInputPort>) {
        val schema = WorkerPluginSchema(
            metadata = WorkerPluginMetadata(id, id, "test worker", "build", 0xFF336699, "test"),
            outputFields = emptyList(),
            paramFields = emptyList(),
            inputPorts = inputs,
            outputPorts = listOf(
                WorkerOutputPort("report", "Report", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "report.txt"),
            ),
        )
        workerTypes.register(WorkerType(id, id, "test worker", Color(0xFF336699), Icons.Filled.Build, id, schema = schema))
        executors.register(id, WorkerPluginExecutorAdapter(id, id, type, schema, PropertiesSettings(Properties())))
    }

    @AfterTest
    fun close() {
        coordinator.close()
        databases.closeAll()
        projectRoot.deleteRecursively()
    }

    private fun runToEnd(toRun: Workflow): IpekMcpRunTaskSummary = runBlocking {
        val started = service.startWorkflow(toRun, project, startedByClient = "test-client")
        service.waitForTask(started.taskId, timeoutMs = 60_000, terminalOnly = true).task
    }

    @Test
    fun `a coordinated task ends SUCCEEDED with its run, and one the coordinator blocks ends BLOCKED with the reason code`() {
        val done = runToEnd(workflow)
        assertEquals("SUCCEEDED", done.status, done.error)
        assertEquals("quarterly numbers", File(requireNotNull(done.runPath), "writer-out/report.txt").readText())

        // A workflow that is not saved in the project is refused by the coordinator before it runs.
        val blocked = runToEnd(workflow.copy(id = "wf-unsaved"))
        assertEquals("BLOCKED", blocked.status)
        assertEquals("workflow_not_found", blocked.errorCode)
        assertTrue(blocked.terminal)
    }

    @Test
    fun `a failed task names the worker that failed, not the one blocked behind it`() {
        val chain = Workflow(
            id = "wf-chain",
            name = "Chain",
            workers = listOf(
                WorkerInstance(id = "broken", workerTypeId = "com.example.broken", config = WorkerConfig("broken-out")),
                WorkerInstance(id = "reader", workerTypeId = "com.example.reader", config = WorkerConfig("reader-out")),
            ),
            connections = listOf(WorkflowConnection("broken", "report", "reader", "doc")),
        )
        databases.acquire(project.id, projectRoot).use { lease -> runBlocking { lease.workflowRepository.saveWorkflow(chain) } }

        val failed = runToEnd(chain)

        assertEquals("FAILED", failed.status, failed.error)
        assertEquals("broken", failed.failedWorkerId)
    }
}

/** Fails before it writes its report. */
class BrokenReportWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult = ExecutionResult.Failure(IllegalStateException("no numbers"))
}
