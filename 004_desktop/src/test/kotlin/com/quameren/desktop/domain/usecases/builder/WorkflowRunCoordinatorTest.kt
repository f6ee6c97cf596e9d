package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.automation.registerReportWriter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.logging.NoOpLogger
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.workerplugins.StampWorkerPackage
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class WorkflowRunCoordinatorTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-coordinated").toFile()
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val databases = ProjectDatabaseManager()
    private val library: File = Files.createTempDirectory("ipek-coordinated-library").toFile()
    private val packages = WorkerPluginPackageManager(Dispatchers.IO, library, provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO), appVersion = "1.0.0")
    private val plugins = WorkerPluginManager(workerTypes, executors, WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()), packageManager = packages)
    private val coordinator = WorkflowRunCoordinator(
        databaseManager = databases,
        planner = workerTypes,
        workerLeases = WorkerRuntimeManager(executors),
        executor = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors),
        pluginManager = plugins,
    )

    private val workflow = Workflow(
        id = "wf-greeting",
        name = "Greeting",
        workers = listOf(WorkerInstance(id = "writer", workerTypeId = "com.example.writer", config = WorkerConfig("writer-out"))),
    )

    init {
        val schema = workerTypes.registerReportWriter()
        executors.register(
            "com.example.writer",
            WorkerPluginExecutorAdapter("com.example.writer", "com.example.writer", GreetingWriterWorker::class.java, schema, PropertiesSettings(Properties())),
        )
    }

    @AfterTest
    fun close() {
        coordinator.close()
        databases.closeAll()
        library.deleteRecursively()
    }

    private fun start(workflowToRun: Workflow) = runBlocking {
        val handle = coordinator.startRun(
            RunRequest(projectId = "p1", projectRoot = projectRoot, workflowId = workflowToRun.id, source = RunSource.MANUAL_UI),
            workflowToRun,
            UiLoggerContext(NoOpLogger()),
        )
        val result = withTimeout(60_000) { handle.awaitCompletion() }
        result to handle.stateFlow.value
    }

    @Test
    fun `a saved workflow started through the coordinator runs its worker and reports SUCCEEDED`() {
        databases.acquire("p1", projectRoot).use { lease -> runBlocking { lease.workflowRepository.saveWorkflow(workflow) } }

        val (result, snapshot) = start(workflow)

        assertTrue(result.isSuccess, result.exceptionOrNull()?.toString())
        assertEquals(CoordinatedRunStatus.SUCCEEDED, snapshot.status)
        assertTrue(snapshot.status.isFinished)
        val runDir = File(requireNotNull(snapshot.runPath))
        assertEquals("hello from the first worker", File(runDir, "writer-out/greeting.txt").readText())
        // The claim is released when the run's job body ends, just after its result completes.
        runBlocking { withTimeout(5_000) { while (coordinator.hasActiveRun(workflow.id, "p1")) delay(10) } }
    }

    @Test
    fun `a workflow missing from the saved project is BLOCKED with WORKFLOW_NOT_FOUND and runs nothing`() {
        databases.acquire("p1", projectRoot).use { lease -> runBlocking { lease.workflowRepository.saveWorkflow(workflow) } }

        val (result, snapshot) = start(workflow.copy(id = "wf-unsaved"))

        assertTrue(result.isFailure)
        assertEquals(CoordinatedRunStatus.BLOCKED, snapshot.status)
        assertEquals("WORKFLOW_NOT_FOUND", snapshot.reasonCode)
        assertTrue(!File(projectRoot, "writer-out").exists())
    }

    @Test
    fun `a run after a start loads the installed worker version it names, even with another version loaded`() {
        runBlocking {
            StampWorkerPackage.install(packages, File(library, "build"), 1, 2)
            plugins.loadPackageVersion(StampWorkerPackage.ID, 2)
        }
        val pinned = Workflow(
            id = "wf-stamp",
            name = "Stamp",
            workers = listOf(WorkerInstance(id = "stamp", workerTypeId = "${StampWorkerPackage.ID}@v1", config = WorkerConfig("stamp-out"))),
        )
        databases.acquire("p1", projectRoot).use { lease -> runBlocking { lease.workflowRepository.saveWorkflow(pinned) } }

        val (result, snapshot) = start(pinned)

        assertTrue(result.isSuccess, "${snapshot.reasonCode}: ${result.exceptionOrNull()}")
        assertEquals(CoordinatedRunStatus.SUCCEEDED, snapshot.status)
        assertTrue(plugins.isPluginLoaded("${StampWorkerPackage.ID}@v1"))
    }
}
