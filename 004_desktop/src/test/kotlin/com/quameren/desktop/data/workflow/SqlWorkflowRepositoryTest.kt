package com.quameren.desktop.data.workflow

import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowPrimaryOutput
import com.quameren.desktop.domain.repository.WorkflowLoadResult
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class SqlWorkflowRepositoryTest {
    private val root: File = Files.createTempDirectory("ipek-workflows").toFile()
    private val managers = mutableListOf<ProjectDatabaseManager>()
    private val projectId = "project-1"

    @AfterTest
    fun cleanUp() {
        managers.forEach { it.closeAll() }
        root.deleteRecursively()
    }

    /** Opens the project database through a fresh manager, as a new start of the app would. */
    private fun open() = ProjectDatabaseManager().also(managers::add).acquire(projectId, root)

    private val routeId = UUID.randomUUID().toString()
    private val joinId = UUID.randomUUID().toString()
    private val hasItems = UUID.randomUUID().toString()
    private val otherwise = UUID.randomUUID().toString()

    private fun worker(id: String, folder: String) =
        WorkerInstance(
            id = id,
            workerTypeId = "com.example.echo",
            config = WorkerConfig(outputFolderName = folder, parameters = mapOf("mode" to "upper")),
            displayName = "Echo $id",
        )

    private fun routedWorkflow(name: String = "Sort inbox") =
        Workflow(
            name = name,
            description = "Routes the inbox by item count",
            workers = listOf(worker("a", "out-a"), worker("b", "out-b")),
            connections = listOf(WorkflowConnection("a", "out", "b", "in")),
            inputBindings = listOf(WorkflowInputBinding("a", "in", InputBinding.UserFiles(listOf("input/inbox.txt")))),
            canvasItems = listOf(
                CanvasItemMetadata(id = "a", kind = CanvasItemKind.WORKER, workerId = "a", position = CanvasPosition(40f, 80f)),
                CanvasItemMetadata(id = "b", kind = CanvasItemKind.WORKER, workerId = "b", position = CanvasPosition(520f, 80f)),
                CanvasItemMetadata(id = routeId, kind = CanvasItemKind.CONTROL, controlId = routeId, position = CanvasPosition(300f, 60f)),
                CanvasItemMetadata(id = "file", kind = CanvasItemKind.STATIC_FILE, path = "input/inbox.txt", title = "inbox.txt"),
            ),
            canvasZoom = 1.5f,
            canvasCameraCenter = CanvasPosition(320.5f, 144.25f),
            primaryOutput = WorkflowPrimaryOutput("b", "out"),
            createdAt = 1_700_000_000_000L,
            controls = listOf(
                WorkflowControl.Route(
                    id = routeId,
                    name = "Route",
                    decisionSource = RouteDecisionSource.WorkerOutput(OutputPortRef("a", "out")),
                    paths = listOf(
                        RoutePath(
                            id = hasItems,
                            label = "Has items",
                            predicate = PredicateGroup(
                                PredicateCombinator.ALL,
                                listOf(
                                    PredicateClause(
                                        id = UUID.randomUUID().toString(),
                                        operand = PredicateOperand.ArtifactFact(ArtifactFactKind.COUNT),
                                        operator = PredicateOperator.GREATER_THAN,
                                        expected = PredicateLiteral.parseDecimal("0"),
                                    ),
                                ),
                            ),
                        ),
                        RoutePath(id = otherwise, label = "Otherwise", terminal = RoutePathTerminal.END_SUCCESSFULLY),
                    ),
                    matchingJoinId = joinId,
                ),
                WorkflowControl.Join(id = joinId, routeId = routeId),
            ),
            controlConnections = listOf(
                WorkflowControlConnection(
                    id = UUID.randomUUID().toString(),
                    from = ControlOutputRef.RoutePathOutput(routeId, hasItems),
                    to = WorkflowNodeRef.Worker("b"),
                ),
            ),
        )

    @Test
    fun `a saved workflow reads back equal and is listed after reopening the project`() = runBlocking<Unit> {
        val workflow = routedWorkflow()
        val plain = Workflow(name = "Plain", workers = listOf(worker("solo", "out")))
        open().use { lease ->
            lease.workflowRepository.saveWorkflow(workflow)
            lease.workflowRepository.saveWorkflow(plain)
        }

        open().use { lease ->
            val repository = lease.workflowRepository
            val loaded = repository.findWorkflow(workflow.id)!!
            assertEquals(workflow.copy(updatedAt = loaded.updatedAt), loaded)
            assertEquals(
                listOf(workflow.id, plain.id).sorted(),
                repository.observeWorkflows().first().map { it.id }.sorted(),
            )
            assertEquals(2, repository.observeWorkflowItems().first().filterIsInstance<WorkflowLoadResult.LoadedWorkflow>().size)
        }
    }

    @Test
    fun `an update rewrites the workflow and leaves unknown ids alone`() = runBlocking<Unit> {
        val workflow = routedWorkflow()
        open().use { lease ->
            val repository = lease.workflowRepository
            repository.saveWorkflow(workflow)

            val moved = repository.updateWorkflow(workflow.id) { current ->
                current.copy(
                    name = "Renamed",
                    connections = emptyList(),
                    canvasItems = current.canvasItems.filter { it.kind != CanvasItemKind.STATIC_FILE },
                )
            }!!
            assertEquals("Renamed", repository.findWorkflow(workflow.id)!!.name)
            assertEquals(emptyList(), moved.connections)
            assertEquals(3, moved.canvasItems.size)

            assertNull(repository.updateWorkflow("missing") { it.copy(name = "never") })
            assertFailsWith<IllegalArgumentException> {
                repository.updateWorkflow(workflow.id) { it.copy(id = "other") }
            }
        }
    }

    @Test
    fun `an invalid graph is refused and the stored workflow stays as it was`() = runBlocking<Unit> {
        val workflow = routedWorkflow()
        open().use { lease ->
            val repository = lease.workflowRepository
            repository.saveWorkflow(workflow)

            // A Route whose Join is gone does not save.
            val withoutJoin = workflow.copy(controls = workflow.controls.filterIsInstance<WorkflowControl.Route>())
            assertFailsWith<IllegalArgumentException> { repository.saveWorkflow(withoutJoin) }
            // Nor does a connection to a worker that is not in the workflow.
            val dangling = workflow.copy(connections = workflow.connections + WorkflowConnection("a", "out", "ghost", "in"))
            assertFailsWith<IllegalArgumentException> { repository.saveWorkflow(dangling) }

            val stored = repository.findWorkflow(workflow.id)!!
            assertEquals(workflow.controls, stored.controls)
            assertEquals(workflow.connections, stored.connections)
        }
    }

    @Test
    fun `a workflow with unreadable control rows is kept as unreadable while the others load`() = runBlocking<Unit> {
        val workflow = routedWorkflow()
        val plain = Workflow(name = "Plain", workers = listOf(worker("solo", "out")))
        open().use { lease ->
            lease.workflowRepository.saveWorkflow(workflow)
            lease.workflowRepository.saveWorkflow(plain)
            // A newer app version wrote a definition version this one does not read.
            lease.database.schemaQueries.transaction {
                lease.database.schemaQueries.deleteWorkflowControlConnectionsByWorkflow(workflow.id)
                lease.database.schemaQueries.deleteWorkflowControlsByWorkflow(workflow.id)
                lease.database.schemaQueries.insertWorkflowControl(joinId, workflow.id, "join", 2L, "{}")
            }
        }

        open().use { lease ->
            val repository = lease.workflowRepository
            assertEquals(listOf(plain.id), repository.observeWorkflows().first().map { it.id })
            val unreadable = repository.observeWorkflowItems().first()
                .filterIsInstance<WorkflowLoadResult.UnreadableWorkflow>()
                .single()
            assertEquals(workflow.id, unreadable.workflowId)
            assertEquals(listOf(joinId), unreadable.controls.map { it.id })
            assertEquals(2, unreadable.controls.single().definitionVersion)
            assertNull(repository.findWorkflow(workflow.id))
            assertIs<WorkflowLoadResult.LoadedWorkflow>(
                repository.observeWorkflowItems().first().single { it.workflowId == plain.id },
            )
        }
    }
}
