package com.quameren.desktop.domain.usecases.builder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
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

class WorkflowInputResolverTest {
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
    fun `an input fed by a worker and by project files lists each source with whether it can deliver`() {
        File(projectRoot, "notes.txt").writeText("notes")

        val port = WorkflowInputResolver(registry).resolve(workflow, projectRoot, emptyList()).inputPorts.single()

        assertEquals(Triple(3, 1, 2), Triple(port.attachedSourceCount, port.connectionSourceCount, port.bindingSourceCount))
        assertEquals(true, port.hasConnectionAndBinding)
        assertEquals(
            listOf(SourceAvailability.EXPECTED_FROM_CURRENT_RUN, SourceAvailability.AVAILABLE_NOW, SourceAvailability.MISSING),
            port.sources.map { it.status },
        )

        // Started at the merger, the writer does not run, so its output cannot arrive.
        val fromMerger = WorkflowInputResolver(registry).resolve(workflow.copy(runStart = RunStart.WorkerStart("merger")), projectRoot, emptyList())
        assertEquals(SourceAvailability.SOURCE_WORKER_NOT_IN_RUN, fromMerger.inputPorts.single().sources.first().status)
    }
}
