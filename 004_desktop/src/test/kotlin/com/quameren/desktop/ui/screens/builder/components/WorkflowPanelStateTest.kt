package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.use
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** What the workflow panel shows about runs (the logs tab's indicator, each worker card's run, the tab's status) and how its canvas binds sources. */
class WorkflowPanelStateTest {
    private val root: File = Files.createTempDirectory("ipek-panel").toFile()
    private val library = File(root, "library")
    private val types = WorkerTypeRegistry()
    private val plugins = WorkerPluginManager(types, ExecutorRegistry(), WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()))
    private val packages = WorkerPluginPackageManager(Dispatchers.IO, library, provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO), appVersion = "1.0.0")

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    /** The panel with [workflow] of the project [root] on [page], as the builder screen shows it. */
    private fun panel(workflow: Workflow?, statusMessage: String?, page: WorkflowPanelState?, onBind: (String, List<String>) -> Unit = { _, _ -> }) =
        ImageComposeScene(1400, 900, content = {
            WorkflowPanel(
                workflow, false, emptyMap(), statusMessage, null, onRunWorkflow = {}, onStopWorkflow = {}, onClearError = {},
                workerTypeRegistry = types, workerPluginManager = plugins, workerPluginPackageManager = packages,
                onBindFilesToInput = { worker, port, files -> onBind("bind $worker.$port", files) },
                onAppendDirectSourcesToInput = { worker, port, files, folders, pins -> onBind("append $worker.$port", files + folders + pins) },
                requestedPage = page, projectPath = root.path,
            )
        })

    private fun ImageComposeScene.settle() = repeat(15) { render(System.nanoTime()); Thread.sleep(20) }

    /** The nodes, popups included, with [tag] and showing [text] (as text or content description). */
    private fun ImageComposeScene.nodes(text: String? = null, tag: String? = null): List<SemanticsNode> = semanticsOwners
        .flatMap { it.getAllSemanticsNodes(mergingEnabled = false) }
        .filter { node ->
            val shown = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            node.config.getOrNull(SemanticsProperties.TestTag) == tag && (text == null || text in shown)
        }

    private fun ImageComposeScene.node(text: String? = null, tag: String? = null): SemanticsNode = nodes(text, tag).first()

    private fun ImageComposeScene.click(node: SemanticsNode) {
        val center = node.boundsInWindow.center
        sendPointerEvent(PointerEventType.Press, center)
        sendPointerEvent(PointerEventType.Release, center)
        settle()
    }

    private fun run(id: String, createdAt: Long, vararg workers: String) = WorkflowRunSummary(
        runId = id,
        workflowId = "wf",
        workflowName = "Flow",
        runPath = "runs/$id",
        status = WorkflowRunStatus.SUCCEEDED,
        createdAt = createdAt,
        updatedAt = createdAt,
        workerIdsWithItems = workers.toList(),
    )

    @Test
    fun `the logs tab indicator puts a running workflow first, then a workflow error, then the last run`() {
        assertEquals(IndicatorStatus.RUNNING, indicatorStatusOf(true, WorkflowRunStatus.FAILED, true))
        assertEquals(IndicatorStatus.FAILED, indicatorStatusOf(false, WorkflowRunStatus.SUCCEEDED, true))
        assertEquals(IndicatorStatus.SUCCEEDED, indicatorStatusOf(false, WorkflowRunStatus.SUCCEEDED, false))
        assertEquals(IndicatorStatus.PARTIAL_SUCCESS, indicatorStatusOf(false, WorkflowRunStatus.PARTIAL_SUCCESS, false))
        assertEquals(IndicatorStatus.FAILED, indicatorStatusOf(false, WorkflowRunStatus.TIMED_OUT, false))
        assertEquals(IndicatorStatus.CANCELLED, indicatorStatusOf(false, WorkflowRunStatus.INTERRUPTED, false))
        assertNull(indicatorStatusOf(false, null, false))
    }

    @Test
    fun `a worker card shows the selected run only when it holds the worker's items, else its newest run`() {
        val old = run("r1", 100, "reader", "writer")
        val newer = run("r2", 200, "reader")
        val newest = run("r3", 300)
        val runs = listOf(old, newest, newer)

        assertEquals(old, findRunSummary(runs, "writer", "r1"))
        // r3 holds no items of the reader, so its newest run with items stands in.
        assertEquals(newer, findRunSummary(runs, "reader", "r3"))
        assertEquals(newer, findRunSummary(runs, "reader", null))
        assertNull(findRunSummary(runs, "mailer", "r1"))
    }

    @Test
    fun `a decimal parameter keeps the digits typed into it while each accepted value is saved`() {
        val id = "com.example.scaler"
        val factor = ParamField.Float("factor", "Factor", "", 1f, 0f, 10f, 0.1f, 2, null, null, null, false, 0)
        val schema = WorkerPluginSchema(WorkerPluginMetadata(id, id, "test worker", "build", 0xFF336699, "test"), emptyList(), listOf(factor))
        types.register(WorkerType(id, id, "test worker", Color(0xFF336699), Icons.Filled.Build, id, schema = schema))
        var worker by mutableStateOf(WorkerInstance(id = "w1", workerTypeId = id, config = WorkerConfig("out")))

        ImageComposeScene(1000, 600, content = {
            WorkerCard(
                worker, Workflow(id = "wf", name = "Scale", workers = listOf(worker)), null, 0, types, emptyList(), null, false, {},
                { worker = worker.copy(config = it) }, null, null, null, {}, {}, { null }, null, null, null, {}, null, null,
            )
        }).use { scene ->
            scene.settle()
            fun field() = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
                .first { node -> SemanticsProperties.EditableText in node.config && node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Factor" } }
            field().config[SemanticsActions.SetText].action!!(AnnotatedString(""))
            "2.5".forEach { typed ->
                scene.settle()
                field().config[SemanticsActions.InsertTextAtCursor].action!!(AnnotatedString(typed.toString()))
            }
            scene.settle()
            assertEquals("2.5", field().config[SemanticsProperties.EditableText].text)
        }
        assertEquals(2.5f, worker.config.parameters["factor"])
    }

    @Test
    fun `the panel shows why the tab's run did not start`() {
        panel(null, "Prepared run is stale", null).use { scene ->
            scene.settle()
            scene.node(text = "Prepared run is stale")
        }
    }

    @Test
    fun `three canvas files chosen in an input's source picker are bound to it together, and one more connected is added to them`() {
        val id = "com.example.merger"
        val schema = WorkerPluginSchema(
            WorkerPluginMetadata(id, id, "test worker", "build", 0xFF336699, "test"), emptyList(), emptyList(),
            inputPorts = listOf(WorkerInputPort("docs", "Documents", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.MANY)),
        )
        types.register(WorkerType(id, id, "test worker", Color(0xFF336699), Icons.Filled.Build, id, schema = schema))
        val workflow = listOf("a", "b", "c").foldIndexed(Workflow(id = "wf", name = "Join", workers = listOf(WorkerInstance(id = "w1", workerTypeId = id, config = WorkerConfig("out"))))) { i, wf, name ->
            File(root, "inputs/$name.txt").apply { parentFile.mkdirs() }.writeText(name)
            wf.addCanvasItem(CanvasItemKind.STATIC_FILE, "inputs/$name.txt", CanvasPosition(0f, i * 120f))
        }
        val bound = mutableListOf<Pair<String, List<String>>>()

        panel(workflow, null, WorkflowPanelState.CANVAS) { call, sources -> bound += call to sources }.use { scene ->
            scene.settle()
            scene.click(scene.node(tag = "canvas_port_w1_docs"))
            listOf("a.txt", "b.txt", "c.txt").forEach { name ->
                val row = scene.node(text = name).boundsInWindow.center.y
                scene.click(scene.nodes().first { SemanticsProperties.ToggleableState in it.config && row in it.boundsInWindow.top..it.boundsInWindow.bottom })
            }
            scene.click(scene.node(text = "Bind"))
            // b.txt's card menu, then its input.
            scene.click(scene.nodes(text = "Source actions").sortedBy { it.boundsInWindow.top }[1])
            scene.click(scene.node(text = "Connect to an input"))
            scene.click(scene.node(tag = "canvas_port_w1_docs"))
        }
        assertEquals(listOf("bind w1.docs" to listOf("inputs/a.txt", "inputs/b.txt", "inputs/c.txt"), "append w1.docs" to listOf("inputs/b.txt")), bound)
    }
}
