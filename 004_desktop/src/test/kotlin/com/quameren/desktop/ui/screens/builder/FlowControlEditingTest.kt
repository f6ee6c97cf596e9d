package com.quameren.desktop.ui.screens.builder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.FlowControlKind
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.ui.screens.workflow.SelectionTarget
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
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
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Flow control on the builder canvas: a Condition added, wired to a worker and saved from its panel. */
class FlowControlEditingTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-flow-control").toFile()
    private val project = Project(id = "p-flow", name = "Flow", folderPath = projectRoot.absolutePath)
    private val engine = WorkflowManagerEngine()
    private val workerTypes = engine.workerTypes
    private val executors = engine.executors
    private val databases = engine.databases
    private val coordinator = engine.coordinator
    private val viewModel = engine.viewModel()

    init {
        val schema = WorkerPluginSchema(
            metadata = WorkerPluginMetadata("com.example.echo", "com.example.echo", "test worker", "build", 0xFF336699, "test"),
            outputFields = emptyList(),
            paramFields = emptyList(),
            inputPorts = listOf(WorkerInputPort("doc", "Document", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE)),
            outputPorts = listOf(WorkerOutputPort("copy", "Copy", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "copy.txt")),
        )
        workerTypes.register(WorkerType("com.example.echo", "com.example.echo", "test worker", Color(0xFF336699), Icons.Filled.Build, "com.example.echo", schema = schema))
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

    private fun stored() = assertNotNull(databases.acquire(project.id, projectRoot).use { it.workflowRepository.findWorkflow(tab().workflowId) })

    /** Opens the project, creates a workflow with one worker and adds a Condition from the canvas. */
    private fun conditionWithWorker(): WorkflowControl.Route {
        viewModel.loadProject(project)
        await("the project to open") { viewModel.uiState.value.let { it.currentProject?.id == project.id && !it.workflowsLoading } }
        viewModel.createWorkflow("Sorter")
        await("the new workflow's tab") { viewModel.uiState.value.selectedWorkflowId != null }
        viewModel.addControl("com.example.echo")
        await("the worker") { tab().workflow.workers.size == 1 }
        viewModel.addFlowControl(FlowControlKind.CONDITION)
        await("the Condition's panel") { tab().detailDraft?.routeDraft != null }
        return tab().workflow.controls.filterIsInstance<WorkflowControl.Route>().single()
    }

    @Test
    fun `a Condition is added with its Join, its path is wired to a worker, and a rename saved from its panel is stored`() {
        val condition = conditionWithWorker()
        // The new Condition opens in its panel.
        assertEquals(SelectionTarget.Control(condition.id), tab().focusedNode)
        assertEquals(condition, tab().detailDraft?.routeDraft)
        val worker = tab().workflow.workers.single()

        viewModel.connectPath(condition.id, condition.paths.first().id, worker.id)
        // The panel's draft follows the saved Route in the same step that reports the connection.
        await("the path connection") { tab().statusMessage == "Flow-control connection added" }
        val connected = assertNotNull(tab().detailDraft?.routeDraft)

        viewModel.updateRouteDraft(connected.copy(name = "Is CSV"))
        viewModel.closeEditor()
        await("the saved Route") { tab().statusMessage == "Route saved" }

        val saved = stored()
        val route = saved.controls.filterIsInstance<WorkflowControl.Route>().single()
        assertEquals("Is CSV", route.name)
        assertTrue(saved.controls.any { it is WorkflowControl.Join && it.routeId == route.id })
        val connection = saved.controlConnections.single()
        assertEquals(ControlOutputRef.RoutePathOutput(route.id, route.paths.first().id), connection.from)
        assertEquals(WorkflowNodeRef.Worker(worker.id), connection.to)
        assertEquals(false, tab().detailDraft?.dirty)
    }

    @Test
    fun `removing a Route pair with its path-only workers leaves no control, connection or gated worker behind`() {
        val condition = conditionWithWorker()
        val worker = tab().workflow.workers.single()
        viewModel.connectPath(condition.id, condition.paths.first().id, worker.id)
        await("the path connection") { tab().statusMessage == "Flow-control connection added" }

        viewModel.removeRoutePair(condition.id, removeWorkers = true)
        await("the removal") { tab().workflow.controls.isEmpty() }

        val saved = stored()
        assertEquals(emptyList(), saved.controls)
        assertEquals(emptyList(), saved.controlConnections)
        assertEquals(emptyList(), saved.workers)
    }

    @Test
    fun `a Route draft is not saved over a workflow that changed while its panel was open`() {
        val condition = conditionWithWorker()
        viewModel.updateRouteDraft(condition.copy(name = "Draft name"))
        runBlocking {
            databases.acquire(project.id, projectRoot).use { lease ->
                lease.workflowRepository.updateWorkflow(tab().workflowId) {
                    it.copy(workers = it.workers + WorkerInstance(workerTypeId = "com.example.echo", config = WorkerConfig("echo-2")))
                }
            }
        }

        viewModel.closeEditor()
        await("the conflict") { tab().detailDraft?.externalWorkflowRevision != null }

        // The draft stays in the panel and the stored Route keeps its name.
        assertNotNull(tab().workflowError)
        assertEquals("Draft name", tab().detailDraft?.routeDraft?.name)
        assertEquals(condition.name, stored().controls.filterIsInstance<WorkflowControl.Route>().single().name)
    }
}
