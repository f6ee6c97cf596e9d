package com.quameren.desktop.ui.screens.builder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** A canvas worker switched to another installed plug-in version, and refused a version that isn't installed. */
class WorkerVersionSwitchTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-version-switch").toFile()
    private val project = Project(id = "p-switch", name = "Switch", folderPath = projectRoot.absolutePath)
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
    private val viewModel = WorkflowManagerViewModel(
        workflowUseCase = runner,
        pluginManager = WorkerPluginManager(workerTypes, executors, WorkerPluginSchemaExtractor(), PropertiesSettings(Properties())),
        databaseManager = databases,
        workflowStore2 = coordinator,
        workerTypeRegistry = workerTypes,
    )
    private val v1 = WorkerVersionKey.runtimeId("com.example.echo", 1)
    private val v2 = WorkerVersionKey.runtimeId("com.example.echo", 2)

    init {
        for (id in listOf(v1, v2)) {
            val schema = WorkerPluginSchema(
                metadata = WorkerPluginMetadata(id, id, "test worker", "build", 0xFF336699, "test"),
                outputFields = emptyList(),
                paramFields = emptyList(),
                inputPorts = listOf(WorkerInputPort("doc", "Document", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE)),
                outputPorts = listOf(WorkerOutputPort("copy", "Copy", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "copy.txt")),
            )
            workerTypes.register(WorkerType(id, id, "test worker", Color(0xFF336699), Icons.Filled.Build, id, schema = schema))
        }
    }

    @AfterTest
    fun close() {
        viewModel.closeProject()
        coordinator.close()
        databases.closeAll()
        projectRoot.deleteRecursively()
    }

    private fun tab(): WorkflowTabState = viewModel.uiState.value.let { it.workflowTabs.getValue(it.selectedWorkflowId!!) }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) {
                throw AssertionError("Timed out waiting for $what; tab: ${viewModel.uiState.value.workflowTabs.values.map { it.statusMessage to it.workflowError }}")
            }
            Thread.sleep(20)
        }
    }

    private fun storedWorker() = assertNotNull(databases.acquire(project.id, projectRoot).use { it.workflowRepository.findWorkflow(tab().workflowId) }).workers.single()

    @Test
    fun `a worker moves to an installed version and is stored there, while a version not installed is refused and changes nothing`() {
        viewModel.loadProject(project)
        await("the project to open") { viewModel.uiState.value.let { it.currentProject?.id == project.id && !it.workflowsLoading } }
        viewModel.createWorkflow("Versions")
        await("the new workflow's tab") { viewModel.uiState.value.selectedWorkflowId != null }
        viewModel.addControl(v1)
        await("the worker") { tab().workflow.workers.size == 1 }
        val worker = tab().workflow.workers.single()
        assertEquals(1, worker.workerVersion)

        viewModel.switchWorkerVersion(worker.id, 2)
        await("the switch") { tab().statusMessage == "Switched to v2" }
        assertEquals(v2, tab().workflow.workers.single().workerTypeId)
        assertEquals(2, storedWorker().workerVersion)
        // The config of v1 is kept for a switch back.
        assertEquals(setOf("v1"), storedWorker().configSnapshots.keys)

        viewModel.switchWorkerVersion(worker.id, 7)
        await("the refusal") { tab().workflowError != null }
        assertEquals(v2, storedWorker().workerTypeId)
    }
}
