package com.quameren.desktop.ui.screens.builder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.workerplugin.sdk.ExecutionContext
import com.quameren.workerplugin.sdk.ExecutionResult
import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Writes a one-line summary to its "summary" output port. */
class SummaryWriterWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        File(context.outputFolder, context.outputPortPaths.getValue("summary")).writeText("three items")
        return ExecutionResult.Success()
    }
}

/** Sources on the builder canvas: files dropped onto it and a run's output pinned from the results. */
class CanvasSourcesTest {
    private val root: File = Files.createTempDirectory("ipek-canvas-sources").toFile()
    private val projectRoot = File(root, "project").apply { mkdirs() }
    private val project = Project(id = "p-sources", name = "Sources", folderPath = projectRoot.absolutePath)
    private val engine = WorkflowManagerEngine()
    private val workerTypes = engine.workerTypes
    private val executors = engine.executors
    private val databases = engine.databases
    private val coordinator = engine.coordinator
    private val viewModel = engine.viewModel()

    init {
        val id = "com.example.summary"
        val schema = WorkerPluginSchema(
            metadata = WorkerPluginMetadata(id, id, "test worker", "build", 0xFF336699, "test"),
            outputFields = emptyList(),
            paramFields = emptyList(),
            inputPorts = emptyList(),
            outputPorts = listOf(WorkerOutputPort("summary", "Summary", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "summary.txt")),
        )
        workerTypes.register(WorkerType(id, id, "test worker", Color(0xFF336699), Icons.Filled.Build, id, schema = schema))
        executors.register(id, WorkerPluginExecutorAdapter(id, id, SummaryWriterWorker::class.java, schema, PropertiesSettings(Properties())))
    }

    @AfterTest
    fun close() {
        viewModel.closeProject()
        coordinator.close()
        databases.closeAll()
        root.deleteRecursively()
    }

    private fun tab(): WorkflowTabState = viewModel.uiState.value.let { it.workflowTabs.getValue(it.selectedWorkflowId!!) }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) {
                throw AssertionError("Timed out waiting for $what; tab: ${viewModel.uiState.value.workflowTabs.values.map { it.statusMessage to it.workflowError }}")
            }
            Thread.sleep(20)
        }
    }

    private fun openWorkflow() {
        viewModel.loadProject(project)
        await("the project to open") { viewModel.uiState.value.let { it.currentProject?.id == project.id && !it.workflowsLoading } }
        viewModel.createWorkflow("Summary")
        await("the new workflow's tab") { viewModel.uiState.value.selectedWorkflowId != null }
    }

    @Test
    fun `files dropped on the canvas become project-relative sources, and one from outside is copied into the project first`() {
        openWorkflow()
        File(projectRoot, "data").mkdirs()
        val inside = File(projectRoot, "data/notes.csv").apply { writeText("a,b\n") }
        val outside = File(root, "elsewhere/report.txt").apply { parentFile.mkdirs(); writeText("outside") }

        viewModel.addDroppedSources(listOf(inside.absolutePath, outside.absolutePath, File(root, "gone.txt").absolutePath), 100f, 200f)
        await("the dropped sources") { tab().workflow.canvasItems.size == 2 }

        val items = tab().workflow.canvasItems
        assertEquals(listOf("data/notes.csv", "report.txt"), items.map { it.path })
        assertTrue(items.all { it.kind == CanvasItemKind.STATIC_FILE })
        assertEquals(100f to 200f, items.first().position.let { it.x to it.y })
        assertEquals("outside", File(projectRoot, "report.txt").readText())
        assertTrue(outside.exists())
    }

    @Test
    fun `a run output pinned twice is stored and placed on the canvas once`() {
        openWorkflow()
        viewModel.addControl("com.example.summary")
        await("the worker") { tab().workflow.workers.size == 1 }
        viewModel.runManually()
        await("the prepared run") { tab().pendingRunPreparation != null }
        viewModel.resumeItemizedRun()
        // A history refresh during the run may list the run before its outputs are written.
        await("the finished run") { tab().statusMessage == "Workflow completed successfully" && tab().runManifests.any { it.status == WorkflowRunStatus.SUCCEEDED } }
        val run = tab().runManifests.last { it.status == WorkflowRunStatus.SUCCEEDED }
        val worker = tab().workflow.workers.single()

        viewModel.pinOutputArtifacts(run.runId, worker.id, "summary")
        await("the pin") { tab().statusMessage == "Pinned 1 artifact" }
        viewModel.pinOutputArtifacts(run.runId, worker.id, "summary")
        await("the repeated pin") { tab().statusMessage == "Output artifacts already pinned" }

        val stored = databases.acquire(project.id, projectRoot).use { lease ->
            lease.workflowRepository.findPinnedArtifacts(tab().workflowId) to lease.workflowRepository.findWorkflow(tab().workflowId)
        }
        val pinned = stored.first.single()
        assertEquals("three items", File(pinned.path).readText())
        val canvas = assertNotNull(stored.second).canvasItems.filter { it.kind == CanvasItemKind.PINNED_ARTIFACT }
        assertEquals(listOf(pinned.id), canvas.map { it.id })
    }
}
