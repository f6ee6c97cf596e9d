package com.quameren.desktop.domain.usecases.builder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.domain.logging.NoOpLogger
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.ControlRunStatus
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowPrimaryOutput
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.ExecutionContext
import com.quameren.workerplugin.sdk.ExecutionResult
import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** First worker: writes a greeting to its "text" output port. */
class GreetingWriterWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        File(context.outputFolder, context.outputPortPaths.getValue("text")).writeText("hello from the first worker")
        return ExecutionResult.Success()
    }
}

/** Second worker: reads the greeting from its "text" input and writes it upper-cased. */
class GreetingShouterWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        val input = File(context.resolvedInputs.ports.getValue("text").artifacts.single().path)
        File(context.outputFolder, context.outputPortPaths.getValue("shout")).writeText(input.readText().uppercase())
        return ExecutionResult.Success()
    }
}

/** A first worker that fails. */
class BrokenWriterWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult = ExecutionResult.Failure(IllegalStateException("disk is full"))
}

class WorkflowRunnerTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-run").toFile()
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()

    private fun register(typeId: String, worker: Class<out WorkerExecutor>, inputs: List<WorkerInputPort>, outputs: List<WorkerOutputPort>) {
        val schema = WorkerPluginSchema(
            metadata = WorkerPluginMetadata(typeId, typeId, "test worker", "build", 0xFF336699, "test"),
            outputFields = emptyList(),
            paramFields = emptyList(),
            inputPorts = inputs,
            outputPorts = outputs,
        )
        workerTypes.register(WorkerType(typeId, typeId, "test worker", Color(0xFF336699), Icons.Filled.Build, typeId, schema = schema))
        executors.register(typeId, WorkerPluginExecutorAdapter(typeId, typeId, worker, schema, PropertiesSettings(Properties())))
    }

    private fun twoWorkerWorkflow(firstWorker: Class<out WorkerExecutor>): Workflow {
        register(
            "com.example.writer", firstWorker, emptyList(),
            listOf(WorkerOutputPort("text", "Text", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "greeting.txt")),
        )
        register(
            "com.example.shouter", GreetingShouterWorker::class.java,
            listOf(WorkerInputPort("text", "Text", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE)),
            listOf(WorkerOutputPort("shout", "Shout", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "shout.txt")),
        )
        return Workflow(
            id = "wf-greeting",
            name = "Greeting",
            workers = listOf(
                WorkerInstance(id = "writer", workerTypeId = "com.example.writer", config = WorkerConfig("writer-out")),
                WorkerInstance(id = "shouter", workerTypeId = "com.example.shouter", config = WorkerConfig("shouter-out")),
            ),
            connections = listOf(WorkflowConnection("writer", "text", "shouter", "text")),
        )
    }

    private fun run(workflow: Workflow): Pair<Result<Unit>, List<WorkflowExecutionState>> {
        val states = mutableListOf<WorkflowExecutionState>()
        val runner = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors)
        val result = runBlocking {
            runner.runWorkflow(workflow, projectRoot, { states += it }, UiLoggerContext(NoOpLogger()), "manual", "Test", false)
        }
        return result to states
    }

    @Test
    fun `a two-worker run hands the first worker's artifact to the second and records both in the manifest`() {
        val (result, states) = run(twoWorkerWorkflow(GreetingWriterWorker::class.java))

        assertTrue(result.isSuccess, result.exceptionOrNull()?.toString())
        val runDir = File(states.filterIsInstance<WorkflowExecutionState.RunStarted>().single().runPath)
        assertEquals("HELLO FROM THE FIRST WORKER", File(runDir, "shouter-out/shout.txt").readText())
        val manifest = WorkflowRunStore().readManifest(runDir).getOrThrow()
        assertEquals(WorkflowRunStatus.SUCCEEDED, manifest.status)
        assertEquals(listOf(WorkerRunStatus.SUCCEEDED, WorkerRunStatus.SUCCEEDED), manifest.workerStates.map { it.status })
        assertEquals(WorkflowExecutionState.Completed("all"), states.last())
    }

    @Test
    fun `a failed first worker blocks the worker that needs its output and fails the run`() {
        val (result, states) = run(twoWorkerWorkflow(BrokenWriterWorker::class.java))

        assertTrue(result.isFailure)
        val runDir = File(states.filterIsInstance<WorkflowExecutionState.RunStarted>().single().runPath)
        val manifest = WorkflowRunStore().readManifest(runDir).getOrThrow()
        assertEquals(WorkflowRunStatus.FAILED, manifest.status)
        assertEquals(
            mapOf("writer" to WorkerRunStatus.FAILED, "shouter" to WorkerRunStatus.BLOCKED),
            manifest.workerStates.associate { it.workerId to it.status },
        )
        assertTrue(states.last() is WorkflowExecutionState.Failed)
    }

    @Test
    fun `workflows named in a non-Latin script keep their runs and run numbers apart`() {
        val base = twoWorkerWorkflow(GreetingWriterWorker::class.java)
        val runDirs = listOf("Приветствие", "Прощание").map { name ->
            val (result, states) = run(base.copy(id = "wf-$name", name = name))
            assertTrue(result.isSuccess, result.exceptionOrNull()?.toString())
            File(states.filterIsInstance<WorkflowExecutionState.RunStarted>().single().runPath)
        }

        assertEquals(listOf("run_1", "run_1"), runDirs.map { it.name })
        assertTrue(runDirs[0].parentFile != runDirs[1].parentFile)
    }

    @Test
    fun `a run from a worker runs when only a worker outside it has a problem, and is refused when a worker it runs has one`() {
        val base = twoWorkerWorkflow(GreetingWriterWorker::class.java)
        // A second shouter whose required input has no source.
        val workflow = base.copy(workers = base.workers + WorkerInstance(id = "loose", workerTypeId = "com.example.shouter", config = WorkerConfig("loose-out")))

        val (fromWriter, states) = run(workflow.assignRunStart(RunStart.WorkerStart("writer")))
        val (fromLoose, _) = run(workflow.assignRunStart(RunStart.WorkerStart("loose")))

        assertTrue(fromWriter.isSuccess, fromWriter.exceptionOrNull()?.toString())
        val runDir = File(states.filterIsInstance<WorkflowExecutionState.RunStarted>().single().runPath)
        assertEquals("HELLO FROM THE FIRST WORKER", File(runDir, "shouter-out/shout.txt").readText())
        assertTrue(fromLoose.exceptionOrNull()?.message.orEmpty().startsWith("Required input 'Text'"), fromLoose.toString())
    }

    @Test
    fun `a run from a worker runs while a worker it skips holds the primary output mark`() {
        val base = twoWorkerWorkflow(GreetingWriterWorker::class.java)
        // The marked writer is skipped; the shouter's input comes from a project file instead.
        File(projectRoot, "note.txt").writeText("from a file")
        val workflow = base.copy(
            connections = emptyList(),
            inputBindings = listOf(WorkflowInputBinding("shouter", "text", InputBinding.UserFiles(listOf("note.txt")))),
        ).setPrimaryOutput(WorkflowPrimaryOutput("writer"))

        val (result, states) = run(workflow.assignRunStart(RunStart.WorkerStart("shouter")))

        assertTrue(result.isSuccess, result.exceptionOrNull()?.toString())
        val runDir = File(states.filterIsInstance<WorkflowExecutionState.RunStarted>().single().runPath)
        assertEquals("FROM A FILE", File(runDir, "shouter-out/shout.txt").readText())
    }

    @Test
    fun `a Route on the first worker's output runs only the worker on the path its predicate selects`() {
        val base = twoWorkerWorkflow(GreetingWriterWorker::class.java)
        val workflow = base.copy(
            workers = base.workers + WorkerInstance(id = "whisper", workerTypeId = "com.example.shouter", config = WorkerConfig("whisper-out")),
            connections = base.connections + WorkflowConnection("writer", "text", "whisper", "text"),
            controls = listOf(
                WorkflowControl.Route(
                    id = "route",
                    name = "By length",
                    decisionSource = RouteDecisionSource.WorkerOutput(OutputPortRef("writer", "text")),
                    paths = listOf(
                        RoutePath(
                            "long",
                            "Long text",
                            PredicateGroup(
                                PredicateCombinator.ALL,
                                listOf(
                                    PredicateClause(
                                        "c1",
                                        PredicateOperand.ArtifactFact(ArtifactFactKind.SIZE_BYTES),
                                        PredicateOperator.GREATER_THAN,
                                        PredicateLiteral.Decimal("10"),
                                    ),
                                ),
                            ),
                        ),
                        RoutePath("short", "Otherwise"),
                    ),
                    matchingJoinId = "join",
                ),
                WorkflowControl.Join("join", routeId = "route"),
            ),
            controlConnections = listOf(
                WorkflowControlConnection("c-long", ControlOutputRef.RoutePathOutput("route", "long"), WorkflowNodeRef.Worker("shouter")),
                WorkflowControlConnection("c-short", ControlOutputRef.RoutePathOutput("route", "short"), WorkflowNodeRef.Worker("whisper")),
            ),
        )

        val (result, states) = run(workflow)

        assertTrue(result.isSuccess, result.exceptionOrNull()?.toString())
        val runDir = File(states.filterIsInstance<WorkflowExecutionState.RunStarted>().single().runPath)
        assertEquals("HELLO FROM THE FIRST WORKER", File(runDir, "shouter-out/shout.txt").readText())
        assertTrue(!File(runDir, "whisper-out/shout.txt").exists())
        val manifest = WorkflowRunStore().readManifest(runDir).getOrThrow()
        assertEquals(
            mapOf("writer" to WorkerRunStatus.SUCCEEDED, "shouter" to WorkerRunStatus.SUCCEEDED, "whisper" to WorkerRunStatus.NOT_SELECTED),
            manifest.workerStates.associate { it.workerId to it.status },
        )
        assertEquals("long", manifest.routeDecisions.single().selectedPathId)
        assertEquals(ControlRunStatus.SUCCEEDED, manifest.controlStates.single { it.controlId == "route" }.status)
    }
}
