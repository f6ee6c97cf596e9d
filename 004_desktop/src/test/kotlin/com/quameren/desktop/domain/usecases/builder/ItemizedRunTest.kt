package com.quameren.desktop.domain.usecases.builder

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.logging.LogLevel
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.logging.NoOpLogger
import com.quameren.desktop.domain.logging.UiLogger
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.models.builder.RunSource
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.desktop.domain.models.builder.WorkerItemStatus
import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowExecutionState
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.itemization.FailureReason
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan
import com.quameren.desktop.domain.usecases.builder.itemization.ItemKnowledge
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRetryPlanner
import com.quameren.desktop.domain.usecases.builder.itemization.ItemizedRunPlanner
import com.quameren.desktop.domain.usecases.builder.itemization.WorkerItemStore
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.ExecutionContext
import com.quameren.workerplugin.sdk.ExecutionResult
import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.ItemFailurePolicy
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerItemization
import com.quameren.workerplugin.sdk.domain.WorkerItemizationMode
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Per-item worker: upper-cases its one item, and fails on any item named in [failing]. */
class ItemShouterWorker : WorkerExecutor {
    override suspend fun execute(context: ExecutionContext): ExecutionResult {
        val input = File(context.resolvedInputs.ports.getValue("doc").artifacts.single().path)
        if (input.name in failing) return ExecutionResult.Failure(IllegalStateException("cannot read ${input.name}"))
        if (input.name in stalling) {
            stalled.countDown()
            awaitCancellation()
        }
        File(context.outputFolder, context.outputPortPaths.getValue("shout")).writeText(input.readText().uppercase())
        return ExecutionResult.Success()
    }

    companion object {
        @JvmStatic
        @Volatile
        var failing: Set<String> = emptySet()

        /** Items that wait until the run is stopped; [stalled], set anew with them, opens when one of them starts. */
        @JvmStatic
        @Volatile
        var stalling: Set<String> = emptySet()
            set(value) {
                stalled = CountDownLatch(1)
                field = value
            }

        @Volatile
        var stalled = CountDownLatch(1)
            private set
    }
}

class ItemizedRunTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-itemized").toFile()
    private val workerTypes = WorkerTypeRegistry()
    private val executors = ExecutorRegistry()
    private val databases = ProjectDatabaseManager()
    private val coordinator = WorkflowRunCoordinator(
        databaseManager = databases,
        planner = workerTypes,
        workerLeases = WorkerRuntimeManager(executors),
        executor = WorkflowRunner(workerTypeRegistry = workerTypes, executorRegistry = executors),
    )
    private val log = UiLoggerContext(NoOpLogger())

    init {
        val schema = WorkerPluginSchema(
            metadata = WorkerPluginMetadata("com.example.items", "com.example.items", "test worker", "build", 0xFF336699, "test"),
            outputFields = emptyList(),
            paramFields = emptyList(),
            inputPorts = listOf(WorkerInputPort("doc", "Document", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.MANY)),
            outputPorts = listOf(
                WorkerOutputPort("shout", "Shout", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "shout.txt"),
            ),
        )
        workerTypes.register(
            WorkerType("com.example.items", "com.example.items", "test worker", Color(0xFF336699), Icons.Filled.Build, "com.example.items", schema = schema),
        )
        executors.register(
            "com.example.items",
            WorkerPluginExecutorAdapter("com.example.items", "com.example.items", ItemShouterWorker::class.java, schema, PropertiesSettings(Properties())),
        )
        // The same worker over a single-file port, as a worker that takes one document at a time declares it.
        val singleSchema = schema.copy(inputPorts = listOf(WorkerInputPort("doc", "Document", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE)))
        workerTypes.register(
            WorkerType("com.example.single", "com.example.single", "test worker", Color(0xFF336699), Icons.Filled.Build, "com.example.single", schema = singleSchema),
        )
        executors.register(
            "com.example.single",
            WorkerPluginExecutorAdapter("com.example.single", "com.example.single", ItemShouterWorker::class.java, singleSchema, PropertiesSettings(Properties())),
        )
        val writerSchema = WorkerPluginSchema(
            metadata = WorkerPluginMetadata("com.example.writer", "com.example.writer", "test worker", "build", 0xFF336699, "test"),
            outputFields = emptyList(),
            paramFields = emptyList(),
            inputPorts = emptyList(),
            outputPorts = listOf(WorkerOutputPort("text", "Text", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "greeting.txt")),
        )
        workerTypes.register(
            WorkerType("com.example.writer", "com.example.writer", "test worker", Color(0xFF336699), Icons.Filled.Build, "com.example.writer", schema = writerSchema),
        )
        executors.register(
            "com.example.writer",
            WorkerPluginExecutorAdapter("com.example.writer", "com.example.writer", GreetingWriterWorker::class.java, writerSchema, PropertiesSettings(Properties())),
        )
        File(projectRoot, "in").mkdirs()
        File(projectRoot, "in/a.txt").writeText("first")
        File(projectRoot, "in/b.txt").writeText("second")
        File(projectRoot, "in/c.txt").writeText("third")
    }

    @AfterTest
    fun close() {
        ItemShouterWorker.failing = emptySet()
        ItemShouterWorker.stalling = emptySet()
        coordinator.close()
        databases.closeAll()
    }

    private fun itemizedWorkflow(policy: ItemFailurePolicy = ItemFailurePolicy.CONTINUE, maxItems: Int = 100) = Workflow(
        id = "wf-items",
        name = "Items",
        workers = listOf(
            WorkerInstance(
                id = "shouter",
                workerTypeId = "com.example.items",
                config = WorkerConfig(
                    "shouter-out",
                    itemization = WorkerItemization(
                        mode = WorkerItemizationMode.PER_ITEM,
                        iteratedInputPortId = "doc",
                        concurrency = 1,
                        onItemFailure = policy,
                        maxItems = maxItems,
                    ),
                ),
            ),
        ),
        inputBindings = listOf(WorkflowInputBinding("shouter", "doc", InputBinding.UserFiles(listOf("in/a.txt", "in/b.txt", "in/c.txt")))),
    )

    private fun saved(workflow: Workflow): Workflow = databases.acquire("p1", projectRoot).use { lease ->
        runBlocking {
            lease.workflowRepository.saveWorkflow(workflow)
            requireNotNull(lease.workflowRepository.findWorkflow(workflow.id))
        }
    }

    /** Starts [workflow] without waiting, collecting each item-count update into [counts]. */
    private fun startCountingItems(workflow: Workflow, counts: MutableList<WorkerItemCounts>) = coordinator.startRun(
        RunRequest(projectId = "p1", projectRoot = projectRoot, workflowId = workflow.id, source = RunSource.MANUAL_UI),
        workflow,
        log,
    ) { state -> if (state is WorkflowExecutionState.WorkerItemsChanged) counts += state.items }

    private fun start(workflow: Workflow): CoordinatedRunSnapshot = runBlocking {
        val handle = coordinator.startRun(
            RunRequest(projectId = "p1", projectRoot = projectRoot, workflowId = workflow.id, source = RunSource.MANUAL_UI),
            workflow,
            log,
        )
        withTimeout(60_000) { handle.awaitCompletion() }
        handle.stateFlow.value
    }

    private fun itemStates(runDir: File) =
        WorkerItemStore(runDir, "shouter").loadSummary(interruptRunning = false).items.associate { it.sourcePath!!.substringAfterLast('/') to it }

    @Test
    fun `an itemized run with one failing item is resumed by running only that item and reusing the others`() {
        val workflow = saved(itemizedWorkflow())
        ItemShouterWorker.failing = setOf("b.txt")

        val first = start(workflow)

        assertEquals(CoordinatedRunStatus.PARTIAL_SUCCESS, first.status, first.message)
        val firstRun = File(requireNotNull(first.runPath))
        val firstItems = itemStates(firstRun)
        assertEquals(WorkerItemStatus.FAILED, firstItems.getValue("b.txt").status)
        assertTrue(firstItems.getValue("b.txt").error.orEmpty().endsWith("cannot read b.txt"), firstItems.getValue("b.txt").error)
        assertEquals(listOf(WorkerItemStatus.SUCCEEDED, WorkerItemStatus.SUCCEEDED), listOf("a.txt", "c.txt").map { firstItems.getValue(it).status })
        val firstManifest = WorkflowRunStore().readManifest(firstRun).getOrThrow()
        assertEquals(WorkflowRunStatus.PARTIAL_SUCCESS, firstManifest.status)
        assertEquals(2, firstManifest.workerStates.single().items?.succeeded)

        // The cause of the failure is gone; the retry plan keeps a and c and reruns b.
        ItemShouterWorker.failing = emptySet()
        val retry = ItemizedRetryPlanner(workerTypes).planRetry(workflow, projectRoot, "shouter", firstRun)
        assertIs<ItemizationPlan.ItemRetryRequest>(retry)
        assertEquals(1, retry.itemsToRunCount)
        assertEquals(2, retry.retainedItemsCount)

        val handle = coordinator.retryItems(
            RunRequest(projectId = "p1", projectRoot = projectRoot, workflowId = workflow.id, source = RunSource.ITEM_REDRIVE),
            workflow,
            retry,
            log,
        ) {}
        val result = runBlocking { withTimeout(60_000) { handle.awaitCompletion() } }
        val resumed = handle.stateFlow.value

        assertTrue(result.isSuccess, result.exceptionOrNull()?.toString())
        assertEquals(CoordinatedRunStatus.SUCCEEDED, resumed.status)
        val resumedRun = File(requireNotNull(resumed.runPath))
        val resumedItems = itemStates(resumedRun)
        assertEquals(WorkerItemStatus.SUCCEEDED, resumedItems.getValue("b.txt").status)
        assertEquals(2, resumedItems.getValue("b.txt").attempts)
        assertEquals(listOf(WorkerItemStatus.REUSED, WorkerItemStatus.REUSED), listOf("a.txt", "c.txt").map { resumedItems.getValue(it).status })
        assertEquals(firstRun.name, resumedItems.getValue("a.txt").reusedFrom?.runId)
        val outputs = File(resumedRun, "shouter-out/items").listFiles()!!.sortedBy { it.name }.map { File(it, "shout.txt").readText() }
        assertEquals(listOf("FIRST", "SECOND", "THIRD"), outputs)
        val manifest = WorkflowRunStore().readManifest(resumedRun).getOrThrow()
        assertEquals(WorkflowRunStatus.SUCCEEDED, manifest.status)
        assertEquals(3, manifest.outputManifests.single().outputsByPort.getValue("shout").artifacts.size)
    }

    @Test
    fun `a per-item run stopped mid-run reports its final counts and is retried, reusing its finished items`() {
        val workflow = saved(itemizedWorkflow())
        ItemShouterWorker.stalling = setOf("c.txt")
        val counts = CopyOnWriteArrayList<WorkerItemCounts>()
        val handle = startCountingItems(workflow, counts)
        assertTrue(ItemShouterWorker.stalled.await(60, TimeUnit.SECONDS))
        coordinator.cancelRun(handle.stateFlow.value.request.runRequestId)
        runBlocking { withTimeout(60_000) { handle.awaitCompletion() } }

        assertEquals(CoordinatedRunStatus.CANCELLED, handle.stateFlow.value.status)
        assertEquals(2 to 1, counts.last().let { it.succeeded to it.cancelled })
        ItemShouterWorker.stalling = emptySet()
        val retry = ItemizedRetryPlanner(workerTypes).planRetry(workflow, projectRoot, "shouter", File(requireNotNull(handle.stateFlow.value.runPath)))
        assertIs<ItemizationPlan.ItemRetryRequest>(retry, retry.toString())
        assertEquals(1 to 2, retry.itemsToRunCount to retry.retainedItemsCount)
        val resumed = coordinator.retryItems(
            RunRequest(projectId = "p1", projectRoot = projectRoot, workflowId = workflow.id, source = RunSource.ITEM_REDRIVE),
            workflow,
            retry,
            log,
        ) {}
        runBlocking { withTimeout(60_000) { resumed.awaitCompletion() } }
        assertEquals(CoordinatedRunStatus.SUCCEEDED, resumed.stateFlow.value.status, resumed.stateFlow.value.message)
    }

    @Test
    fun `an item retry keeps its run log, with a still failing item's error under the worker's tag`() {
        val workflow = saved(itemizedWorkflow())
        ItemShouterWorker.failing = setOf("b.txt")
        val retry = ItemizedRetryPlanner(workerTypes).planRetry(workflow, projectRoot, "shouter", File(requireNotNull(start(workflow).runPath)))
        assertIs<ItemizationPlan.ItemRetryRequest>(retry)

        val handle = coordinator.retryItems(
            RunRequest(projectId = "p1", projectRoot = projectRoot, workflowId = workflow.id, source = RunSource.ITEM_REDRIVE),
            workflow,
            retry,
            UiLoggerContext(UiLogger(workflow.id, 0, emptyList(), MemoryLogStore())),
        ) {}
        runBlocking { withTimeout(60_000) { handle.awaitCompletion() } }

        val logs = WorkflowRunStore().readLogs(File(requireNotNull(handle.stateFlow.value.runPath)))
        val error = logs.single { it.type == LogLevel.ERROR }
        assertTrue(error.message.endsWith("cannot read b.txt"), error.message)
        assertTrue("com.example.items" in error.tags, error.tags.toString())
    }

    @Test
    fun `a per-item run over a folder bound to a single-file port passes pre-flight and reports its final item counts`() {
        val base = itemizedWorkflow()
        val workflow = saved(
            base.copy(
                workers = base.workers.map { it.copy(workerTypeId = "com.example.single") },
                inputBindings = listOf(WorkflowInputBinding("shouter", "doc", InputBinding.UserFolders(listOf("in")))),
            ),
        )
        ItemShouterWorker.failing = setOf("b.txt")

        assertEquals(emptyList(), PreflightCollector(workerTypes).collectPreflightReport(workflow, projectRoot, emptyList()).errors)
        val counts = CopyOnWriteArrayList<WorkerItemCounts>()
        val handle = startCountingItems(workflow, counts)
        runBlocking { withTimeout(60_000) { handle.awaitCompletion() } }

        assertEquals(CoordinatedRunStatus.PARTIAL_SUCCESS, handle.stateFlow.value.status, handle.stateFlow.value.message)
        assertEquals(2 to 1, counts.last().let { it.succeeded to it.failed })
    }

    @Test
    fun `a stop-on-failure policy fails the worker at the first failing item and leaves later items not run for a retry`() {
        val workflow = saved(itemizedWorkflow(ItemFailurePolicy.STOP))
        ItemShouterWorker.failing = setOf("b.txt")

        val snapshot = start(workflow)

        assertEquals(CoordinatedRunStatus.FAILED, snapshot.status)
        val runDir = File(requireNotNull(snapshot.runPath))
        val items = itemStates(runDir)
        assertEquals(listOf(WorkerItemStatus.SUCCEEDED, WorkerItemStatus.FAILED, WorkerItemStatus.NOT_RUN), listOf("a.txt", "b.txt", "c.txt").map { items.getValue(it).status })
        assertEquals(WorkerRunStatus.FAILED, WorkflowRunStore().readManifest(runDir).getOrThrow().workerStates.single().status)
        // The failed run keeps the finished item's output, so a retry reuses it.
        val retry = ItemizedRetryPlanner(workerTypes).planRetry(workflow, projectRoot, "shouter", runDir)
        assertIs<ItemizationPlan.ItemRetryRequest>(retry, retry.toString())
        assertEquals(2 to 1, retry.itemsToRunCount to retry.retainedItemsCount)
    }

    @Test
    fun `a retry is refused when every item succeeded, when a reused output was edited, or when an item's input changed`() {
        val workflow = saved(itemizedWorkflow())
        val clean = File(requireNotNull(start(workflow).runPath))
        val nothing = ItemizedRetryPlanner(workerTypes).planRetry(workflow, projectRoot, "shouter", clean)
        assertIs<ItemizationPlan.RetryFailure>(nothing)
        assertEquals(listOf(FailureReason.NOTHING_TO_RETRY), nothing.failures.map { it.reason })

        ItemShouterWorker.failing = setOf("c.txt")
        val partial = File(requireNotNull(start(workflow).runPath))
        val reusedOutput = File(partial, "shouter-out/items").listFiles()!!.single { it.name.endsWith("_b") }
        File(reusedOutput, "shout.txt").writeText("EDITED BY HAND")
        val edited = ItemizedRetryPlanner(workerTypes).planRetry(workflow, projectRoot, "shouter", partial)
        assertIs<ItemizationPlan.RetryFailure>(edited)
        assertEquals(listOf(FailureReason.REUSABLE_OUTPUT_CHANGED), edited.failures.map { it.reason })
        assertEquals(listOf("b"), edited.failures.single().itemKeys)

        File(reusedOutput, "shout.txt").writeText("SECOND")
        File(projectRoot, "in/a.txt").writeText("edited")
        val changed = ItemizedRetryPlanner(workerTypes).planRetry(workflow, projectRoot, "shouter", partial)
        assertIs<ItemizationPlan.RetryFailure>(changed)
        assertEquals(listOf(FailureReason.ITEM_CONTENT_CHANGED), changed.failures.map { it.reason })
    }

    @Test
    fun `the pre-flight plan blocks a known item count over Max items and leaves an upstream-fed count to run time`() {
        val planner = ItemizedRunPlanner(workerTypes)
        val overLimit = planner.planItemizations(itemizedWorkflow(maxItems = 2), projectRoot, File(projectRoot, "run_next"), emptyList()).single()
        assertEquals(3, overLimit.itemCount)
        assertTrue(overLimit.exceedsLimit())
        assertTrue(overLimit.limitMessages().single().contains("over its limit of 2"))

        val base = itemizedWorkflow()
        val fed = base.copy(
            workers = base.workers + WorkerInstance(id = "feeder", workerTypeId = "com.example.items", config = WorkerConfig("feeder-out")),
            inputBindings = emptyList(),
            connections = listOf(WorkflowConnection("feeder", "shout", "shouter", "doc")),
        )
        val upstream = planner.planItemizations(fed, projectRoot, File(projectRoot, "run_next"), emptyList()).single()
        assertEquals(ItemKnowledge.UNKNOWN_UNTIL_RUN, upstream.itemCountCertainty)
        assertEquals(null, upstream.itemCount)
        assertTrue(!upstream.exceedsLimit())
    }

    @Test
    fun `a per-item worker iterates over the artifacts an upstream worker wrote in the same run`() {
        val base = itemizedWorkflow()
        val workflow = saved(
            base.copy(
                workers = listOf(WorkerInstance(id = "writer", workerTypeId = "com.example.writer", config = WorkerConfig("writer-out"))) + base.workers,
                inputBindings = emptyList(),
                connections = listOf(WorkflowConnection("writer", "text", "shouter", "doc")),
            ),
        )

        val snapshot = start(workflow)

        assertEquals(CoordinatedRunStatus.SUCCEEDED, snapshot.status, snapshot.message)
        val runDir = File(requireNotNull(snapshot.runPath))
        val item = File(runDir, "shouter-out/items").listFiles()!!.single()
        assertEquals("HELLO FROM THE FIRST WORKER", File(item, "shout.txt").readText())
        assertEquals(WorkerItemStatus.SUCCEEDED, itemStates(runDir).getValue("greeting.txt").status)
    }
}
