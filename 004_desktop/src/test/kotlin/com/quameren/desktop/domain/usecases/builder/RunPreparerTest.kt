package com.quameren.desktop.domain.usecases.builder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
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
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class RunPreparerTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-design").toFile()

    private val registry = WorkerTypeRegistry().apply {
        fun type(id: String, inputs: List<WorkerInputPort>, outputs: List<WorkerOutputPort>) = WorkerType(
            id, id, "test worker", Color(0xFF336699), Icons.Filled.Build, id,
            schema = WorkerPluginSchema(WorkerPluginMetadata(id, id, "test worker", "build", 0xFF336699, "test"), emptyList(), emptyList(), inputPorts = inputs, outputPorts = outputs),
        )
        register(type("com.example.writer", emptyList(), listOf(WorkerOutputPort("text", "Text", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "t.txt"))))
        register(
            type(
                "com.example.merger",
                listOf(WorkerInputPort("text", "Text", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.MANY)),
                listOf(WorkerOutputPort("all", "All", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "all.txt")),
            ),
        )
    }

    private val workflow = Workflow(
        id = "wf",
        name = "Merge",
        workers = listOf(
            WorkerInstance(id = "writer", workerTypeId = "com.example.writer", config = WorkerConfig("writer-out")),
            WorkerInstance(id = "merger", workerTypeId = "com.example.merger", config = WorkerConfig("merger-out")),
        ),
        connections = listOf(WorkflowConnection("writer", "text", "merger", "text")),
        inputBindings = listOf(WorkflowInputBinding("merger", "text", InputBinding.UserFiles(listOf("notes.txt", "missing.txt")))),
    )

    @Test
    fun `a preparation keeps its hash for an unchanged run and changes it when the design, the pins or the start change`() {
        val preparer = RunPreparer(registry, clock = { 1L })
        val first = preparer.prepare(workflow, projectRoot, emptyList())
        val again = RunPreparer(registry, clock = { 2L }).prepare(workflow, projectRoot, emptyList())

        assertEquals(listOf("writer", "merger"), first.specification.executableWorkerIds)
        assertEquals(first.specification.runSpecHash, again.specification.runSpecHash)
        assertEquals(2L, again.specification.preparedAt)

        val rewired = preparer.prepare(workflow.copy(connections = emptyList()), projectRoot, emptyList())
        assertNotEquals(first.specification.workflowRevision, rewired.specification.workflowRevision)
        assertNotEquals(first.specification.runSpecHash, rewired.specification.runSpecHash)

        val pin = PinnedArtifact(
            workflowId = "wf", sourceWorkflowId = "wf", runId = "run-1", workerId = "writer",
            outputPortId = "text", artifactManifestId = "a1", path = "t.txt", kind = ArtifactKind.FILE,
        )
        val pinned = preparer.prepare(workflow, projectRoot, listOf(pin))
        assertNotEquals(first.specification.runSpecHash, pinned.specification.runSpecHash)

        // Started at the merger, the writer does not run and nothing stands in for its output, so
        // the merger is blocked: neither worker is prepared to run.
        val fromMerger = preparer.prepare(workflow.copy(runStart = RunStart.WorkerStart("merger")), projectRoot, emptyList())
        assertEquals(emptyList(), fromMerger.specification.executableWorkerIds)
        assertEquals(setOf("merger"), fromMerger.inspection.executionPlan.blockedWorkerIds)
        assertNotEquals(first.specification.runSpecHash, fromMerger.specification.runSpecHash)
    }
}
