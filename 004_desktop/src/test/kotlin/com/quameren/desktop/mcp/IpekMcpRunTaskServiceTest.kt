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
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerConfig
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
        val schema = WorkerPluginSchema(
            metadata = WorkerPluginMetadata("com.example.report", "com.example.report", "test worker", "build", 0xFF336699, "test"),
            outputFields = emptyList(),
            paramFields = emptyList(),
            inputPorts = emptyList(),
            outputPorts = listOf(
                WorkerOutputPort("report", "Report", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "report.txt"),
            ),
        )
        workerTypes.register(WorkerType("com.example.report", "com.example.report", "test worker", Color(0xFF336699), Icons.Filled.Build, "com.example.report", schema = schema))
        executors.register(
            "com.example.report",
            WorkerPluginExecutorAdapter("com.example.report", "com.example.report", ReportWriterWorker::class.java, schema, PropertiesSettings(Properties())),
        )
        databases.acquire(project.id, projectRoot).use { lease -> runBlocking { lease.workflowRepository.saveWorkflow(workflow) } }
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
}
