package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.agentcontrol.ProjectWorkspaceGate
import com.quameren.desktop.agentcontrol.WorkspaceNotReadyException
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** An agent's open-project request through the workspace gate opens the project in the workflow manager. */
class WorkflowManagerWorkspaceGateTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-wmvm-gate").toFile()
    private val project = Project(id = "p1", name = "Project", folderPath = projectRoot.absolutePath)
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val databases = ProjectDatabaseManager()
    private val runner = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors)
    private val coordinator = WorkflowRunCoordinator(databases, workerTypes, WorkerRuntimeManager(executors), runner)
    private val gate = ProjectWorkspaceGate()

    @AfterTest
    fun close() {
        coordinator.close()
        databases.closeAll()
        projectRoot.deleteRecursively()
    }

    @Test
    fun `the gate is refused until the view model exists, then opens the project with its workflows`() {
        assertIs<WorkspaceNotReadyException>(runBlocking { gate.openProject(project) }.exceptionOrNull())
        databases.acquire(project.id, projectRoot).use { lease ->
            runBlocking { lease.workflowRepository.saveWorkflow(Workflow(id = "wf1", name = "Saved")) }
        }
        val viewModel = WorkflowManagerViewModel(
            workflowUseCase = runner,
            pluginManager = WorkerPluginManager(workerTypes, executors, WorkerPluginSchemaExtractor(), PropertiesSettings(Properties())),
            databaseManager = databases,
            workflowStore2 = coordinator,
            agentControl = gate,
            workerTypeRegistry = workerTypes,
        )

        assertTrue(runBlocking { gate.openProject(project) }.isSuccess)
        assertEquals(project, viewModel.uiState.value.currentProject)
        val deadline = System.currentTimeMillis() + 30_000
        while (viewModel.uiState.value.workflowTabs.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf("Saved"), viewModel.uiState.value.workflowTabs.values.map { it.workflow.name })
        viewModel.closeProject()
    }
}
