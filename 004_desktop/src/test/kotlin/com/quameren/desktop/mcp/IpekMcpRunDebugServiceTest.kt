package com.quameren.desktop.mcp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowPrimaryOutput
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.StampWorkerPackage
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.ExecutionContext
import com.quameren.workerplugin.sdk.ExecutionResult
import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerItemization
import com.quameren.workerplugin.sdk.domain.WorkerItemizationMode
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A worker that writes a fixed report to its "report" output port. */
class ReportWriterWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        File(context.outputFolder, context.outputPortPaths.getValue("report")).writeText("quarterly numbers")
        return ExecutionResult.Success()
    }
}

/** A worker that writes a folder of pages to its "pages" output port. */
class PageFolderWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        File(context.outputFolder, context.outputPortPaths.getValue("pages")).apply { mkdirs() }.resolve("1.txt").writeText("page one")
        return ExecutionResult.Success()
    }
}

/** A per-item worker that copies its one item, and fails on any item named in [failing]. */
class ItemCopierWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        val input = File(context.resolvedInputs.ports.getValue("doc").artifacts.single().path)
        if (input.name in failing) return ExecutionResult.Failure(IllegalStateException("cannot copy ${input.name}"))
        File(context.outputFolder, context.outputPortPaths.getValue("copy")).writeText(input.readText())
        return ExecutionResult.Success()
    }

    companion object {
        @JvmStatic
        @Volatile
        var failing: Set<String> = emptySet()
    }
}

class IpekMcpRunDebugServiceTest {
    private val parent: File = Files.createTempDirectory("ipek-mcp-runs").toFile()
    private val databases = ProjectDatabaseManager()
    private val projects = ProjectRepositoryImpl(
        preferences = SettingsPreferenceStore(PropertiesSettings(Properties())),
        databaseManager = databases,
        projectGuardFactory = { AutoCloseable {} },
        deletionAction = {},
    )
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val runner = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors)
    private val registry = RepositoryRegistry()
    private var runControl = true
    private val workflow = Workflow(
        id = "wf-report",
        name = "Report",
        workers = listOf(WorkerInstance(id = "writer", workerTypeId = "com.example.report", config = WorkerConfig("writer-out"))),
    )

    private val library = File(parent, "library")
    private val packages = WorkerPluginPackageManager(Dispatchers.IO, library, provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO), appVersion = "1.0.0")

    private val taskService = IpekMcpRunTaskService(
        workerTypeRegistry = workerTypes,
        executorRegistry = executors,
        workerPluginManager = WorkerPluginManager(workerTypes, executors, WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()), packageManager = packages),
        liveLogsRepository = MemoryLogStore(),
        executeWorkflow = { workflow, projectDir, logger, onState, _, startedBy, acknowledged ->
            runner.runWorkflow(workflow, projectDir, onState, logger, startedBy, null, acknowledged)
        },
    )
    private val service = IpekMcpRunDebugService(
        repository = registry,
        projectRepository = projects,
        workerTypeRegistry = workerTypes,
        logStore = MemoryLogStore(),
        auditLog = IpekMcpAuditLog(),
        runTaskService = taskService,
        isRunControlEnabled = { runControl },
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
        val itemSchema = WorkerPluginSchema(
            metadata = WorkerPluginMetadata("com.example.copier", "com.example.copier", "test worker", "build", 0xFF336699, "test"),
            outputFields = emptyList(),
            paramFields = emptyList(),
            inputPorts = listOf(WorkerInputPort("doc", "Document", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.MANY)),
            outputPorts = listOf(
                WorkerOutputPort("copy", "Copy", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "copy.txt"),
            ),
        )
        workerTypes.register(WorkerType("com.example.copier", "com.example.copier", "test worker", Color(0xFF336699), Icons.Filled.Build, "com.example.copier", schema = itemSchema))
        executors.register(
            "com.example.copier",
            WorkerPluginExecutorAdapter("com.example.copier", "com.example.copier", ItemCopierWorker::class.java, itemSchema, PropertiesSettings(Properties())),
        )
        val pageSchema = schema.copy(
            metadata = schema.metadata.copy(id = "com.example.pages"),
            outputPorts = listOf(WorkerOutputPort("pages", "Pages", kind = ArtifactKind.FOLDER, cardinality = ArtifactCardinality.SINGLE, path = "pages")),
        )
        workerTypes.register(WorkerType("com.example.pages", "com.example.pages", "test worker", Color(0xFF336699), Icons.Filled.Build, "com.example.pages", schema = pageSchema))
        executors.register(
            "com.example.pages",
            WorkerPluginExecutorAdapter("com.example.pages", "com.example.pages", PageFolderWorker::class.java, pageSchema, PropertiesSettings(Properties())),
        )
        runBlocking {
            val project = projects.createProject("Alpha", parent.absolutePath).getOrThrow()
            projects.openProject(project.id)
            val lease = databases.acquire(project)
            lease.workflowRepository.saveWorkflow(workflow)
            registry.updateRepositories(lease.workflowRepository, projectId = project.id)
        }
    }

    @AfterTest
    fun cleanUp() {
        ItemCopierWorker.failing = emptySet()
        databases.closeAll()
        parent.deleteRecursively()
    }

    private suspend fun call(tool: String, build: JsonObjectBuilder.() -> Unit) =
        requireNotNull(service.callTool(tool, buildJsonObject(build), "agent-control-tool", "test-client"))

    @Test
    fun `run_workflow starts an agent run task whose finished run get_run_status and get_workflow_run read back`() = runBlocking {
        val prepared = call("prepare_run") { put("workflowId", workflow.id) }.result.preparedRun!!
        assertTrue(prepared.canRun)
        assertEquals("run_1", prepared.predictedRunId)

        val started = call("run_workflow") {
            put("workflowId", workflow.id)
            put("expectedRunSpecHash", prepared.runSpecHash)
        }
        assertFalse(started.isError, started.asText())
        val taskId = started.result.task!!.taskId

        val finished = call("wait_for_run_task") {
            put("taskId", taskId)
            put("terminalOnly", true)
            put("timeoutMs", 30_000)
        }.result.task!!
        assertEquals("SUCCEEDED", finished.status, finished.error)
        assertEquals("run_1", finished.runId)

        val status = call("get_run_status") { put("workflowId", workflow.id) }.result
        assertEquals("SUCCEEDED", status.status)
        assertEquals("run_1", status.runId)
        assertEquals(1, status.runs.single().artifactCount)

        val detail = call("get_workflow_run") {
            put("workflowId", workflow.id)
            put("runId", "run_1")
        }.result.run!!
        assertEquals("report.txt", File(detail.primaryOutput!!.artifactPaths.single()).name)
        assertEquals(listOf("SUCCEEDED"), detail.workers.map { it.status })
    }

    @Test
    fun `after a start prepare_run loads the installed worker version a workflow names`() = runBlocking {
        StampWorkerPackage.install(packages, File(parent, "stamp-build"), 1)
        val stamp = Workflow(
            id = "wf-stamp",
            name = "Stamp",
            workers = listOf(WorkerInstance(id = "stamp", workerTypeId = "${StampWorkerPackage.ID}@v1", config = WorkerConfig("stamp-out"))),
        )
        requireNotNull(registry.workflowRepository).saveWorkflow(stamp)

        val prepared = call("prepare_run") { put("workflowId", stamp.id) }.result.preparedRun!!

        assertTrue(prepared.canRun, prepared.validation.toString())
    }

    @Test
    fun `an output artifact of a finished run is previewed, read as bytes only when allowed, and saved into the project`() = runBlocking {
        val taskId = call("run_workflow") { put("workflowId", workflow.id) }.result.task!!.taskId
        call("wait_for_run_task") {
            put("taskId", taskId)
            put("terminalOnly", true)
            put("timeoutMs", 30_000)
        }
        fun JsonObjectBuilder.artifact() {
            put("workflowId", workflow.id)
            put("runId", "run_1")
            put("workerId", "writer")
            put("outputPortId", "report")
        }

        val preview = call("preview_output_artifact") { artifact() }.result.artifactPreview!!
        assertEquals("quarterly numbers", preview.text)
        assertFalse(preview.truncated)
        // Artifact download is off unless the user allows it.
        assertEquals("artifact_download_disabled", call("read_output_artifact_bytes") { artifact() }.result.errorCode)

        val promoted = call("promote_output_artifact") {
            artifact()
            put("destinationPath", "reports/q1.txt")
        }
        assertFalse(promoted.isError, promoted.asText())
        val project = requireNotNull(projects.getCurrentProject())
        assertEquals("quarterly numbers", File(project.folderPath, promoted.result.promotion!!.destinationRelativePath).readText())
    }

    @Test
    fun `get_workflow_run names the output marked as primary, else the last worker's, and a folder output previews as a folder`() = runBlocking {
        val twoSteps = workflow.copy(
            id = "wf-pages",
            workers = listOf(
                WorkerInstance(id = "pages", workerTypeId = "com.example.pages", config = WorkerConfig("pages-out")),
                WorkerInstance(id = "summary", workerTypeId = "com.example.report", config = WorkerConfig("summary-out")),
            ),
        )
        suspend fun runOnce(design: Workflow): IpekMcpRunDetail {
            requireNotNull(registry.workflowRepository).saveWorkflow(design)
            val taskId = call("run_workflow") { put("workflowId", design.id) }.result.task!!.taskId
            val runId = call("wait_for_run_task") {
                put("taskId", taskId)
                put("terminalOnly", true)
                put("timeoutMs", 30_000)
            }.result.task!!.runId!!
            return call("get_workflow_run") {
                put("workflowId", design.id)
                put("runId", runId)
            }.result.run!!
        }

        assertEquals("summary" to false, runOnce(twoSteps).primaryOutput!!.let { it.workerId to it.explicit })
        val marked = runOnce(twoSteps.setPrimaryOutput(WorkflowPrimaryOutput("pages", "pages"))).primaryOutput!!
        assertEquals(Triple("pages", "pages", true), Triple(marked.workerId, marked.outputPortId, marked.explicit))

        val preview = call("preview_output_artifact") {
            put("workflowId", twoSteps.id)
            put("runId", "run_2")
            put("workerId", "pages")
            put("outputPortId", "pages")
        }.result.artifactPreview!!
        assertEquals("folder", preview.skippedReason)
        assertTrue(preview.artifact.exists)
    }

    @Test
    fun `run_workflow is refused for a stale run spec hash, with run control off, and for an unknown workflow`() = runBlocking {
        val stale = call("run_workflow") {
            put("workflowId", workflow.id)
            put("expectedRunSpecHash", "not-the-hash")
        }
        assertTrue(stale.isError)
        assertEquals("run_spec_changed", stale.result.errorCode)

        runControl = false
        assertEquals("run_control_disabled", call("run_workflow") { put("workflowId", workflow.id) }.result.errorCode)
        runControl = true

        assertEquals("workflow_not_found", call("get_run_status") { put("workflowId", "missing") }.result.errorCode)
        // Nothing was started, so no task exists and no run folder was made.
        assertTrue(taskService.listTasks().isEmpty())
        assertEquals("NOT_RUN", call("get_run_status") { put("workflowId", workflow.id) }.result.status)
    }

    @Test
    fun `retry_failed_items re-runs only the failed item of an itemized run and reuses the others`() = runBlocking {
        val projectDir = File(requireNotNull(projects.getCurrentProject()).folderPath)
        File(projectDir, "in").mkdirs()
        listOf("a", "b", "c").forEach { File(projectDir, "in/$it.txt").writeText("item $it") }
        val itemized = Workflow(
            id = "wf-items",
            name = "Copies",
            workers = listOf(
                WorkerInstance(
                    id = "copier",
                    workerTypeId = "com.example.copier",
                    config = WorkerConfig(
                        "copier-out",
                        itemization = WorkerItemization(mode = WorkerItemizationMode.PER_ITEM, iteratedInputPortId = "doc", concurrency = 1),
                    ),
                ),
            ),
            inputBindings = listOf(WorkflowInputBinding("copier", "doc", InputBinding.UserFiles(listOf("in/a.txt", "in/b.txt", "in/c.txt")))),
        )
        requireNotNull(registry.workflowRepository).saveWorkflow(itemized)
        // As in the app, runs and retries go through the run coordinator.
        val coordinator = WorkflowRunCoordinator(
            databaseManager = databases,
            planner = workerTypes,
            workerLeases = WorkerRuntimeManager(executors),
            executor = runner,
        )
        val retryService = IpekMcpRunDebugService(
            repository = registry,
            projectRepository = projects,
            workerTypeRegistry = workerTypes,
            logStore = MemoryLogStore(),
            auditLog = IpekMcpAuditLog(),
            runTaskService = IpekMcpRunTaskService(
                workerTypeRegistry = workerTypes,
                executorRegistry = executors,
                liveLogsRepository = MemoryLogStore(),
                executeWorkflow = { _, _, _, _, _, _, _ -> error("runs go through the coordinator") },
                workflowRunCoordinator = coordinator,
            ),
        )
        suspend fun callRetry(tool: String, build: JsonObjectBuilder.() -> Unit) =
            requireNotNull(retryService.callTool(tool, buildJsonObject(build), "agent-control-tool", "test-client"))
        suspend fun finish(taskId: String) = callRetry("wait_for_run_task") {
            put("taskId", taskId)
            put("terminalOnly", true)
            put("timeoutMs", 30_000)
        }.result.task!!
        try {
            ItemCopierWorker.failing = setOf("b.txt")
            val first = finish(callRetry("run_workflow") { put("workflowId", itemized.id) }.result.task!!.taskId)
            assertEquals("run_1", first.runId)

            ItemCopierWorker.failing = emptySet()
            val preview = callRetry("retry_failed_items") {
                put("workflowId", itemized.id)
                put("dryRun", true)
            }.result
            assertEquals(1 to 2, preview.itemRetry!!.retryCount to preview.itemRetry!!.reusableCount)
            assertEquals(null, preview.task)

            val started = callRetry("retry_failed_items") { put("workflowId", itemized.id) }
            assertFalse(started.isError, started.asText())
            assertEquals("copier", started.result.itemRetry!!.workerId)
            val retried = finish(started.result.task!!.taskId)
            assertEquals("SUCCEEDED", retried.status, retried.error)
            assertEquals("run_2", retried.runId)
            val copies = File(requireNotNull(retried.runPath), "copier-out/items").listFiles()!!.map { File(it, "copy.txt").readText() }
            assertEquals(listOf("item a", "item b", "item c"), copies.sorted())

            // Every item of run_2 succeeded or was reused, so there is nothing left to retry.
            assertEquals("nothing_to_retry", callRetry("retry_failed_items") { put("workflowId", itemized.id) }.result.errorCode)
        } finally {
            coordinator.close()
        }
    }
}
