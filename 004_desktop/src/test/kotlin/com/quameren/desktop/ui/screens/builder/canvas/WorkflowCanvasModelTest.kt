package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.OutputPortArtifactManifest
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import com.quameren.desktop.domain.models.builder.WorkerRunState
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The builder's canvas model, built from workflows as the project database stores them. */
class WorkflowCanvasModelTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-canvas").toFile()
    private val databases = ProjectDatabaseManager()

    private val registry = WorkerTypeRegistry().apply {
        fun type(id: String, inputs: List<WorkerInputPort>, output: String) = WorkerType(
            id, id, "test worker", Color(0xFF336699), Icons.Filled.Build, id,
            schema = WorkerPluginSchema(
                WorkerPluginMetadata(id, id, "test worker", "build", 0xFF336699, "test"), emptyList(), emptyList(),
                inputPorts = inputs,
                outputPorts = listOf(WorkerOutputPort(output, output.replaceFirstChar { it.uppercase() }, kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "$output.txt")),
            ),
        )
        register(type("com.example.writer", emptyList(), "report"))
        register(type("com.example.shouter", listOf(WorkerInputPort("doc", "Document", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE)), "loud"))
    }

    private val workflow = Workflow(
        id = "wf",
        name = "Report flow",
        workers = listOf(
            WorkerInstance(id = "writer", workerTypeId = "com.example.writer", config = WorkerConfig("writer-out")),
            WorkerInstance(id = "shouter", workerTypeId = "com.example.shouter", config = WorkerConfig("shouter-out")),
        ),
        connections = listOf(WorkflowConnection("writer", "report", "shouter", "doc")),
    )

    @AfterTest
    fun close() {
        databases.closeAll()
        projectRoot.deleteRecursively()
    }

    private fun saveAndReload(workflow: Workflow): Workflow = databases.acquire("p1", projectRoot).use { lease ->
        runBlocking { lease.workflowRepository.saveWorkflow(workflow) }
        requireNotNull(lease.workflowRepository.findWorkflow(workflow.id))
    }

    private fun model(
        workflow: Workflow,
        snapshot: WorkflowRunManifest? = null,
    ) = buildWorkflowCanvasModel(
        workflow, registry, emptyMap(), false, snapshot, snapshot, emptyList(), emptyMap(), emptyMap(), projectRoot,
    )

    @Test
    fun `a saved workflow of two connected workers shows both nodes side by side and their connection`() {
        val canvas = model(saveAndReload(workflow))

        assertEquals("Report flow", canvas.workflowName)
        val (writer, shouter) = canvas.workerNodes
        assertEquals(listOf("writer", "shouter"), listOf(writer.id, shouter.id))
        // The shouter is one level after the writer it reads from, in the same lane.
        assertEquals(CanvasNodePosition(420f, 120f), writer.position)
        assertEquals(CanvasNodePosition(880f, 120f), shouter.position)
        val connection = canvas.connectionItems.single()
        assertEquals(listOf("writer", "report", "shouter", "doc"), listOf(connection.fromWorkerId, connection.fromOutputPortId, connection.toWorkerId, connection.toInputPortId))
        assertEquals("Report" to "Document", connection.from.portLabel to connection.to.portLabel)
        assertEquals(1, shouter.inputPorts.single().connectionCount)
        assertEquals(1, writer.outputPorts.single().connectionCount)
        assertEquals(listOf(WorkerNodeStatus.CONFIGURED, WorkerNodeStatus.CONFIGURED), canvas.workerNodes.map { it.status })
        assertEquals("Workflow start: Writer", canvas.runStartLabel)
    }

    @Test
    fun `a moved worker keeps its place and an unconnected required input blocks its worker with the port's error`() {
        val moved = workflow.copy(
            connections = emptyList(),
            canvasItems = listOf(CanvasItemMetadata(id = "c1", kind = CanvasItemKind.WORKER, workerId = "shouter", position = CanvasPosition(50f, 700f))),
        )
        val canvas = model(saveAndReload(moved))

        val shouter = canvas.workerNodes.single { it.id == "shouter" }
        assertEquals(CanvasNodePosition(50f, 700f), shouter.position)
        assertEquals(WorkerNodeStatus.BLOCKED, shouter.status)
        assertEquals(IssueSeverity.ERROR, shouter.inputPorts.single().issue?.severity)
        assertTrue(canvas.connectionItems.isEmpty())
    }

    @Test
    fun `started at the shouter, the writer is marked as skipped and the start label names the shouter`() {
        val canvas = model(saveAndReload(workflow.copy(runStart = RunStart.WorkerStart("shouter"))))

        assertEquals(WorkerNodeStatus.WILL_SKIP, canvas.workerNodes.single { it.id == "writer" }.status)
        assertEquals(listOf(false, true), canvas.workerNodes.map { it.isRunStart })
        assertEquals("Assigned run from here: Shouter", canvas.runStartLabel)
    }

    @Test
    fun `a selected run shows its recorded statuses and places each output next to the worker that made it`() {
        val report = File(projectRoot, "runs/r1/writer/report.txt").apply { parentFile.mkdirs(); writeText("numbers") }
        val manifest = WorkflowRunManifest(
            runId = "r1", workflowId = "wf", workflowName = "Report flow", runPath = "runs/r1",
            workflowSnapshot = workflow,
            workerStates = listOf(
                WorkerRunState("writer", WorkerRunStatus.SUCCEEDED),
                WorkerRunState("shouter", WorkerRunStatus.FAILED),
            ),
            outputManifests = listOf(
                WorkerOutputManifest(
                    "writer",
                    mapOf(
                        "report" to OutputPortArtifactManifest(
                            "writer", "report", "Report",
                            listOf(OutputArtifactEntry("a1", report.absolutePath, "writer/report.txt", ArtifactKind.FILE)),
                        ),
                    ),
                ),
            ),
        )

        val canvas = model(saveAndReload(workflow), snapshot = manifest)

        assertTrue(canvas.isHistoricalRun)
        assertEquals(listOf(WorkerNodeStatus.SUCCEEDED, WorkerNodeStatus.FAILED), canvas.workerNodes.map { it.status })
        val output = canvas.outputArtifactNodes.single()
        assertEquals(CanvasSourceKind.OUTPUT_ARTIFACT, output.kind)
        assertEquals(CanvasNodePosition(850f, 120f), output.position)
        assertEquals(CanvasOutputArtifactPinRequest("r1", "writer", "report"), output.pinRequest)
        assertEquals("1 item", output.countLabel)
        assertEquals(false, output.isBroken)
        assertEquals("r1", canvas.workerNodes.first().runLayoutRef?.runId)
    }

    @Test
    fun `bound files sit left of their worker, a missing one is flagged, and a saved place wins`() {
        File(projectRoot, "notes.txt").writeText("notes")
        val bound = workflow.copy(
            inputBindings = listOf(WorkflowInputBinding("shouter", "doc", InputBinding.UserFiles(listOf("notes.txt", "missing.txt")))),
            canvasItems = listOf(
                CanvasItemMetadata(id = "m1", kind = CanvasItemKind.STATIC_FILE, workerId = "shouter", inputPortId = "doc", path = "missing.txt", position = CanvasPosition(10f, 500f)),
            ),
        )
        val canvas = model(saveAndReload(bound))

        val (notes, missing) = canvas.staticArtifactNodes
        assertEquals("notes.txt" to CanvasNodePosition(540f, 120f), notes.title to notes.position)
        assertEquals(false, notes.isBroken)
        assertEquals("shouter" to "doc", notes.boundToWorkerId to notes.boundToInputPortId)
        assertEquals(CanvasNodePosition(10f, 500f), missing.position)
        assertEquals("m1", missing.canvasItemId)
        assertEquals(true, missing.isBroken)
        // One connection and two bound files feed the document input.
        assertEquals(3, canvas.workerNodes.single { it.id == "shouter" }.inputPorts.single().connectionCount)
    }
}
