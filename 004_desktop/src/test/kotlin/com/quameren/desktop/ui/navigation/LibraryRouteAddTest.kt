package com.quameren.desktop.ui.navigation

import com.quameren.desktop.data.marketplace.echoCatalogPackage
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.ui.screens.builder.BuilderUiState
import com.quameren.desktop.ui.screens.builder.WorkflowManagerEngine
import com.quameren.desktop.ui.screens.builder.WorkflowManagerViewModel
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** A worker picked in the Library lands on the workflow open in the workflow manager. */
class LibraryRouteAddTest {
    private val workDir: File = Files.createTempDirectory("ipek-library-add").toFile()
    private val projectRoot = File(workDir, "project").apply { mkdirs() }
    private val project = Project(id = "p-library", name = "Library", folderPath = projectRoot.absolutePath)
    private val engine = WorkflowManagerEngine()
    private val workerTypes = engine.workerTypes
    private val databases = engine.databases

    @AfterTest
    fun close() {
        engine.coordinator.close()
        databases.closeAll()
        workDir.deleteRecursively()
    }

    @Test
    fun `an installed worker not loaded yet is loaded and placed on the open workflow, and a version not installed adds nothing`() {
        // The echo package (com.example.echo v1) is installed in the library but not loaded.
        runBlocking { echoCatalogPackage(File(workDir, "pkg")) }
        val libraryDir = File(workDir, "pkg/authoring")
        val library = WorkerPluginPackageManager(
            ioDispatcher = Dispatchers.IO,
            workerLibraryDir = libraryDir,
            provenanceStore = WorkerProvenanceStore(libraryDir, Dispatchers.IO),
            appVersion = "1.0.0",
        )
        val viewModel = WorkflowManagerViewModel(
            workflowUseCase = engine.runner,
            pluginManager = WorkerPluginManager(workerTypes, engine.executors, WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()), packageManager = library),
            databaseManager = databases,
            workflowStore2 = engine.coordinator,
            workerTypeRegistry = workerTypes,
        )
        try {
            viewModel.loadProject(project)
            await(viewModel, "the project to open") { it.currentProject?.id == project.id && !it.workflowsLoading }
            viewModel.createWorkflow("Echo flow")
            val workflowId = await(viewModel, "the new workflow's tab") { it.selectedWorkflowId != null }.selectedWorkflowId!!

            addLibraryWorker(viewModel, "com.example.echo", "1")
            val worker = await(viewModel, "the echo worker") { it.workflowTabs[workflowId]!!.workflow.workers.size == 1 }
                .workflowTabs[workflowId]!!.workflow.workers.single()
            assertEquals("com.example.echo@v1", worker.workerTypeId)
            assertNotNull(workerTypes.find("com.example.echo@v1"))
            val stored = databases.acquire(project.id, projectRoot).use { it.workflowRepository.findWorkflow(workflowId) }
            assertEquals(listOf(worker.id), stored!!.workers.map { it.id })

            // Version 2 was never built: the load fails, the tab says so and the canvas is unchanged.
            addLibraryWorker(viewModel, "com.example.echo", "2")
            val failed = await(viewModel, "the load failure") { it.workflowTabs[workflowId]!!.workflowError != null }
                .workflowTabs[workflowId]!!
            assert(failed.workflowError!!.startsWith("Failed to load com.example.echo v2")) { failed.workflowError!! }
            assertEquals(1, failed.workflow.workers.size)
        } finally {
            viewModel.closeProject()
        }
    }

    private fun await(viewModel: WorkflowManagerViewModel, what: String, condition: (BuilderUiState) -> Boolean): BuilderUiState {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            val state = viewModel.uiState.value
            if (condition(state)) return state
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what; tabs: ${viewModel.uiState.value.workflowTabs.values.map { it.statusMessage to it.workflowError }}")
    }
}
