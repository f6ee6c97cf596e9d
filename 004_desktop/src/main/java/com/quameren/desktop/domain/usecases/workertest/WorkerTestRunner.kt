/*
 * Runs one worker plugin in test mode inside its own sandbox folder and turns the result into a
 * JSON report. runTest resolves the loaded plugin, stages the inputs, and either leaves the
 * Project DB empty or copies the open project's. It then builds a one-worker Workflow and an
 * ItemAttempt and runs the executor under a timeout and a per-test logging context. Afterwards it
 * records the run manifest, evaluates assertions, writes report.json and reads it back. The
 * runner-wide sets and maps let cancelTest reach a running attempt, keep in-use folders out of
 * retention pruning, and publish which tests are active; the finally block of runTest undoes all
 * three.
 */
package com.quameren.desktop.domain.usecases.workertest

import com.quameren.desktop.platform.AppPaths as PlatformPaths
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.logging.UiLoggerContext
import com.quameren.desktop.domain.logging.currentLoggerOrNull
import com.quameren.desktop.domain.logging.runInContext
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkerStateStore
import com.quameren.desktop.domain.usecases.builder.WorkerStatusTracker
import com.quameren.desktop.domain.usecases.builder.selection.ItemSelection
import com.quameren.desktop.redaction.Redactor
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.workerplugin.sdk.ExecutionMode
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.ResolvedArtifact
import com.quameren.workerplugin.sdk.domain.ResolvedInputPort
import com.quameren.workerplugin.sdk.domain.ResolvedWorkerInputs
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy
import com.russhwolf.settings.Settings
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import com.quameren.desktop.domain.logging.MemoryLogStore
import com.quameren.desktop.domain.logging.runWithColor
import com.quameren.desktop.domain.logging.runWithTags
import com.quameren.desktop.domain.models.builder.WorkerExecutionState
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.WorkflowRunManifestStore
import com.quameren.desktop.domain.usecases.builder.folder.FolderExecutionContext
import com.quameren.desktop.domain.usecases.builder.folder.ItemAttempt
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.workerplugin.sdk.WorkflowEvent
import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareValues
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout

/**
 * One runner can have several tests in flight at once, so the state it shares between them is held
 * in concurrent collections and a StateFlow. clockMillis supplies both the start and completion
 * stamps, so a report's durationMs is the difference of two readings of the same clock.
 */
class WorkerTestRunner(
    private val retentionPolicy: WorkerTestRetentionPolicy,
    private val workerPluginManager: WorkerPluginManager,
    internal val workspaceRepository: WorkerTypeRegistry,
    private val settings: Settings,
    /** Folder of the open project, whose Project DB a PROJECT_SNAPSHOT test copies; null when none is open. */
    private val resolveProjectFolder: () -> File? = { null },
    /** Every test run gets its own folder `<testsRoot>/<worker>/<testRunId>` with `inputs/`, `run/`, `project/` and `report.json`. */
    private val testsRoot: File = PlatformPaths.getWorkerTestsDir(),
    private val clockMillis: () -> Long = System::currentTimeMillis,
    private val inputStager: WorkerTestInputStager = WorkerTestInputStager(),
) {
    // Bundles everything one attempt needs so the run body is a single suspend call. lastEvent,
    // stopRequested and stopped are mutable holders: the attempt and the stop hook write them, and
    // runTest reads them after this body returns or throws.
    private class WorkerTestColorBody(
        private val runner: WorkerTestRunner,
        private val target: WorkerTestTarget,
        private val request: WorkerTestRequest,
        private val testRunId: String,
        private val attempt: ItemAttempt,
        private val executor: WorkerPluginExecutorAdapter,
        private val worker: WorkerInstance,
        private val workflow: Workflow,
        private val runDirectory: File,
        private val executionState: WorkerExecutionState,
        private val context: FolderExecutionContext,
        private val lastEvent: Ref.ObjectRef<WorkflowEvent>,
        private val stopRequested: Ref.BooleanRef,
        private val stopped: Ref.BooleanRef,
    ) {
        /**
         * Layers are nested in a fixed order: log colour of the worker type, then log tags, then
         * the timeout, and inside it a scope that owns the attempt job. Any log line the attempt
         * writes therefore carries both colour and tag, and the timeout covers the whole attempt
         * including hook registration.
         */
        suspend fun runSuspend() {
        // The lookup yields null when the registry has no such type, and runWithColor is then
        // handed null instead of a colour.
        val workerType = runner.workspaceRepository.findWorkerType(target.runtimeWorkerTypeId)
        runWithColor(workerType?.colorValue()) {
            runWithTags(target.logTag ?: target.displayName) {
                // When request.timeoutMs elapses, withTimeout cancels everything inside and throws
                // TimeoutCancellationException, which runTest turns into a TIMED_OUT outcome.
                withTimeout(request.timeoutMs) {
                    coroutineScope {
                        // The attempt runs as a child job so the stop hook can cancel just this
                        // job; the cancellation then comes back out of await below as a
                        // CancellationException.
                        val job = async {
                            runner.runAttemptAsync(
                                attempt = attempt,
                                executor = executor,
                                worker = worker,
                                workflow = workflow,
                                runDirectory = runDirectory,
                                executionState = executionState,
                                context = context,
                                lastEvent = lastEvent,
                                stopRequested = stopRequested,
                            )
                        }
                        // stopped is set before the job is cancelled, so by the time the
                        // CancellationException reaches runTest it can tell a stop made through
                        // cancelTest from a cancellation of the caller.
                        val cancelTest: () -> Unit = {
                            stopped.element = true
                            job.cancel(CancellationException("Worker test stopped"))
                        }
                        // A stop requested before the hook was registered is applied right away.
                        runner.cancelHooks[testRunId] = cancelTest
                        // remove returns true only for whichever side takes the pending id out of
                        // the set. cancelTest can add the id after missing the hook, and this line
                        // can run at the same moment. The single removal makes sure exactly one of
                        // them invokes the hook.
                        if (runner.cancelRequested.remove(testRunId)) {
                            cancelTest()
                        }
                        // await rethrows whatever ended the job, whether a failure of the worker
                        // or the cancellation from the stop hook.
                        job.await()
                    }
                }
            }
        }

        }
    }

    // Finalizes the run, builds the report from the last 40 log entries and writes it next to the run.
    internal inner class RunTestAndSaveReport(
        private val store: WorkflowRunManifestStore,
        private val workflow: Workflow,
        private val instance: WorkerInstance,
        private val target: WorkerTestTarget,
        private val runDirectory: File,
        private val reportFile: File,
        private val outcome: Ref.ObjectRef<RunOutcome>,
        private val request: WorkerTestRequest,
        private val logStore: MemoryLogStore,
        private val reportBuilder: ReportBuilder,
        private val resolvedPorts: List<WorkerTestResolvedPort>,
        private val activity: Ref.ObjectRef<WorkerActivitySnapshot?>,
    ) {
        /**
         * The steps must run in this order. finalizeExecution settles the final status and output
         * manifest, and both the assertions and the report are built from that result, not from
         * the raw outcome.
         */
        suspend fun runSuspend(scope: CoroutineScope) {
            // finalizeExecution deletes any earlier report.json of this run before it records the
            // worker run.
            val finalized = finalizeExecution(store, workflow.id, instance, target, runDirectory, reportFile, outcome.element)
            // Assertions see the finalized status, which may already have been turned from
            // SUCCEEDED into FAILED because the outputs broke the declared ports.
            val assertionIssues = retentionPolicy.evaluateAssertions(
                request.assertions,
                finalized.executionStatus,
                finalized.outputManifest
            )
            // Entries are keyed by the workflow id because runTest created the UiLoggerContext
            // with workflow.id and this same MemoryLogStore.
            val logEntries = logStore.getEntries(workflow.id)
            // This reading becomes completedAt; the report's durationMs is this value minus the
            // startedAt taken in runTest.
            val longValue =
                clockMillis.invoke()
            val status = finalized.executionStatus
            // finalized.message is non-null only when output issues changed the status. In every
            // other case the worker's own message from the outcome is used.
            val message = finalized.message ?: outcome.element.message
            val errorCode = outcome.element.errorCode
            val error = finalized.error
            val outputPorts = buildOutputPorts(finalized.outputManifest, target)
            // The count covers every entry while the tail holds at most 40. For example, 100
            // entries give logCount 100 and 40 lines, from entry 61 through entry 100.
            val size = logEntries.size
            val recentEntries = logEntries.takeLast(40)
            val logLines = ArrayList<String>(recentEntries.size)
            for (entry in recentEntries) {
                // Each kept line has the form "[type] message" and passes through the formatter,
                // which redacts credentials and caps the line at MAX_LOG_LINE_CHARS.
                logLines.add(processRunner.formatLogLine("[${entry.type}] ${entry.message}"))
            }
            val report = reportBuilder.buildReport(
                longValue,
                status,
                assertionIssues,
                message,
                errorCode,
                error,
                resolvedPorts,
                outputPorts,
                finalized.outputIssues,
                finalized.partialSuccess,
                finalized.debugArtifacts,
                size,
                logLines,
                activity.element
            )
            // The report goes to disk through a temporary file; runTest then reads it back from
            // disk instead of using the in-memory object.
            writeReport(reportFile, report)
        }
    }

    // Performs only the finalization step and hands back its result, with no assertions evaluated
    // and no report built.
    internal inner class ResolveTestRun(
        private val store: WorkflowRunManifestStore,
        private val workflow: Workflow,
        private val instance: WorkerInstance,
        private val target: WorkerTestTarget,
        private val runDirectory: File,
        private val reportFile: File,
        private val outcome: Ref.ObjectRef<RunOutcome>,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): FinalizedExecution {
            return finalizeExecution(store, workflow.id, instance, target, runDirectory, reportFile, outcome.element)
        }
    }

    // Closes the sandbox session of the project folder and releases the run directory's protection.
    internal inner class CleanupProjectFiles(
        private val baseDirectory: File,
        private val target: WorkerTestTarget,
        private val checkReport: Boolean,
    ) {
        /**
         * Folds the sandbox DB's write-ahead log into the database file, then removes the run
         * folder from protectedPaths so later retention pruning may consider it.
         */
        suspend fun runSuspend(scope: CoroutineScope) {
            val projectFile = File(baseDirectory, "project")
            closeSandboxSession(projectFile)
            // canonicalPath can throw on I/O errors; runCatching keeps cleanup going. When the
            // path cannot be resolved, nothing is removed from protectedPaths.
            val canonical = runCatching { baseDirectory.canonicalPath }.getOrNull()
            if (canonical != null) {
                protectedPaths.remove(canonical)
            }
            isRunning(target.pluginId)
            if (checkReport) {
                readReport(baseDirectory)
            }
        }
    }

    // Orders map entries by their string key.
    class KeyComparator<T> : Comparator<MutableMap.MutableEntry<String, T?>> {
        /**
         * compareValues on two non-null strings falls back to String.compareTo. Keys are therefore
         * ordered by UTF-16 code unit and case-sensitively, so "B" sorts before "a".
         */
        override fun compare(first: MutableMap.MutableEntry<String, T?>, second: MutableMap.MutableEntry<String, T?>): Int {
            val key: String = first.key
            return compareValues(key, second.key)
        }
    }

    // ---- Running a test: target, sandbox, attempt, outcome, report ----

    private val json = Json {
        // Reports on disk are indented so they can be read directly.
        prettyPrint = true
        // Fields left at their default values are still written, so every report file carries the
        // full set of keys.
        encodeDefaults = true
        // Lets readReport decode a report file that holds keys this model does not declare;
        // without it the decode would fail and readReport would return null.
        ignoreUnknownKeys = true
    }

    /** Stop hooks of running tests, by test run id. */
    internal val cancelHooks = ConcurrentHashMap<String, () -> Unit>()

    /** Stops asked for before the test registered its hook; applied once the hook is in place. */
    internal val cancelRequested: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Canonical paths of test folders in use; retention never deletes them. */
    private val protectedPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Each test adds its progress entry at start and removes it in finally. update applies the
    // change as an atomic compare-and-set on an immutable list, so two tests starting or ending
    // together do not drop each other's entries.
    private val activeTests = MutableStateFlow<List<WorkerTestProgress>>(emptyList())

    // Formats the log lines copied into a report; it is shared by every test this runner runs.
    private val processRunner = TestLogLineFormatter()

    // Read-only view for observers; the list only changes through update calls inside runTest.
    fun getActiveTestsState(): StateFlow<List<WorkerTestProgress>> = activeTests.asStateFlow()

    /** True while a test of [key] (a worker id or a runtime worker type id) runs. */
    fun isRunning(key: String): Boolean =
        activeTests.value.any { it.pluginId == key || it.runtimeWorkerTypeId == key }

    /** Stops a running test; a stop for a test that has not registered its hook yet is applied when it does. */
    fun cancelTest(testRunId: String) {
        // invoke returns Unit, which is non-null. The run block after ?: therefore executes only
        // when no hook is registered for the id, not when a registered hook ran.
        cancelHooks[testRunId]?.invoke() ?: run {
            // The id stays in this set until the test registers its hook, until this method
            // removes it again below, or until runTest's finally clears it.
            cancelRequested.add(testRunId)
            // A hook registered meanwhile may have missed the request; whichever side removes it applies it.
            val hook = cancelHooks[testRunId]
            if (hook != null && cancelRequested.remove(testRunId)) hook()
        }
    }

    /** Reports of a worker's kept test runs, newest first. */
    fun listReports(pluginId: String): List<WorkerTestReport> =
        File(testsRoot, safeSegment(pluginId)).listFiles { file -> file.isDirectory }.orEmpty()
            .mapNotNull { readReport(it) }
            .sortedByDescending { it.startedAt }

    /** What a PROJECT_SNAPSHOT test of [runtimeWorkerTypeId] would copy from the open project's Project DB. */
    fun probeSnapshotCandidate(runtimeWorkerTypeId: String): WorkerTestDatastoreSnapshotCandidate {
        // Returns a non-initialized candidate with a reason instead of throwing, so the caller can
        // show why a snapshot is impossible.
        val projectFolder = resolveProjectFolder()
            ?: return WorkerTestDatastoreSnapshotCandidate(initialized = false, unavailableReason = "No project is open.")
        // The Project DB is the file datastore.db directly inside the project folder.
        val database = File(projectFolder, DATASTORE_FILE)
        if (!database.isFile) {
            return WorkerTestDatastoreSnapshotCandidate(initialized = false, unavailableReason = "The project has no Project DB yet.")
        }
        // SQLite keeps a write-ahead log next to the database under the same name plus "-wal"; its
        // size counts toward the snapshot.
        val wal = File(projectFolder, "$DATASTORE_FILE-wal")
        val walBytes = if (wal.isFile) wal.length() else 0L
        // The confirmation threshold applies to the database and WAL together. For example, a 200
        // MiB database plus a 60 MiB WAL gives 260 MiB, which is over the 256 MiB limit, so
        // confirmation is required.
        return WorkerTestDatastoreSnapshotCandidate(
            initialized = true,
            databaseBytes = database.length(),
            walBytes = walBytes,
            requiresLargeConfirmation = database.length() + walBytes > LARGE_SNAPSHOT_BYTES,
        )
    }

    /**
     * Runs one worker test: stages the inputs into a sandbox, runs the worker there in test mode
     * (with an empty Project DB or a snapshot of the project's), checks the outputs and the
     * assertions, and writes and returns the report. Staging problems throw [WorkerTestStagingException].
     */
    suspend fun runTest(request: WorkerTestRequest): WorkerTestReport = coroutineScope {
        // resolveTarget can throw before the try below is entered; in that case no folder has been
        // created, nothing is protected and no progress entry exists, so there is nothing to undo.
        val target = resolveTarget(request.runtimeWorkerTypeId)
        // Random UUID with a "wt-" prefix, so each run gets a new folder name under the worker's
        // folder.
        val testRunId = "wt-" + UUID.randomUUID().toString()
        // The plugin id becomes a folder name, so characters outside letters, digits, dot,
        // underscore and hyphen are replaced first.
        val workerDir = File(testsRoot, safeSegment(target.pluginId))
        val baseDirectory = File(workerDir, testRunId)
        val runDirectory = File(baseDirectory, "run").apply { mkdirs() }
        val sandboxProject = File(baseDirectory, "project").apply { mkdirs() }
        val reportFile = File(baseDirectory, REPORT_FILE)
        val startedAt = clockMillis()
        // The folder is protected before any file is staged into it, so a prune started by another
        // test of the same worker leaves this folder alone while it is in use.
        protectedPaths.add(baseDirectory.canonicalPath)
        // From here on, isRunning returns true for both the plugin id and the runtime worker type
        // id of this test.
        activeTests.update { it + WorkerTestProgress(testRunId, target.pluginId, target.runtimeWorkerTypeId, startedAt, request.label) }
        try {
            // Staging and datastore preparation can throw WorkerTestStagingException; the finally
            // block still removes the hooks, the progress entry and the protection.
            val staged = inputStager.stage(request.inputs, File(baseDirectory, "inputs"))
            val isolation = prepareDatastore(request, sandboxProject, baseDirectory)
            // Null parameter values are filtered out first, so the non-null assertion in mapValues
            // holds for every remaining value.
            val instance = WorkerInstance(
                id = TEST_WORKER_ID,
                workerTypeId = target.runtimeWorkerTypeId,
                config = WorkerConfig(
                    outputFolderName = OUTPUT_DIR,
                    parameters = request.parameters.filterValues { it != null }.mapValues { it.value!! },
                    executionPolicy = request.executionPolicy ?: WorkerExecutionPolicy(),
                ),
                displayName = target.displayName,
            )
            // The workflow id is derived from testRunId, so both the log entries and the run
            // manifest of this test are keyed uniquely to it.
            val workflow = Workflow(
                id = "worker-test-$testRunId",
                name = "Worker test: ${target.displayName}",
                workers = listOf(instance),
                inputBindings = staged.bindings.map { (portId, binding) ->
                    WorkflowInputBinding(instance.id, portId, binding.toInputBinding())
                },
            )
            // The attempt is built before the context because the context takes it as its item
            // selection when an item is simulated.
            val attempt = buildAttempt(request.simulateItem, staged, target, testRunId)
            // The context callback overwrites this holder on each activity report, so the report
            // gets the latest snapshot, or null if none arrived.
            val activity = Ref.ObjectRef<WorkerActivitySnapshot?>()
            // itemSelection is set only when the request simulates an item; the attempt itself is
            // still passed to runAttemptAsync in both cases.
            val context = FolderExecutionContext(
                workspaceDir = runDirectory,
                projectRoot = sandboxProject,
                eventBus = WorkerStatusTracker(),
                stateManager = WorkerStateStore(),
                onWorkerActivity = { _, snapshot -> activity.element = snapshot },
                runId = testRunId,
                executionMode = ExecutionMode.WORKER_TEST,
                itemSelection = attempt.takeIf { request.simulateItem != null },
                isolatedWorkerRun = true,
            )
            val executor = WorkerPluginExecutorAdapter(
                runtimeWorkerTypeId = target.runtimeWorkerTypeId,
                workerPluginId = target.pluginId,
                workerPluginClass = target.executorClass,
                schema = target.schema,
                settings = settings,
                projectDatastoreService = ProjectDbStore(),
                workerVersion = target.versionNumber,
            )
            // Each test gets its own in-memory log store, so the report's log tail contains only
            // this test's entries.
            val logStore = MemoryLogStore()
            val lastEvent = Ref.ObjectRef<WorkflowEvent>()
            val stopRequested = Ref.BooleanRef()
            val stopped = Ref.BooleanRef()
            val outcome = Ref.ObjectRef<RunOutcome>()
            // Each branch below yields a RunOutcome, except a cancellation that did not come from
            // this test's stop hook, which propagates to the caller.
            outcome.element = try {
                runInContext(UiLoggerContext.create(workflow.id, sandboxProject.path, logStore)) {
                    WorkerTestColorBody(
                        this@WorkerTestRunner, target, request, testRunId, attempt, executor, instance, workflow,
                        runDirectory, WorkerExecutionState(instance.id), context, lastEvent, stopRequested, stopped,
                    ).runSuspend()
                }
                // When the worker emitted no terminal event, lastEvent's element is still null and
                // RunOutcome.of maps it to FAILED with "no_outcome".
                RunOutcome.of(lastEvent.element)
            } catch (e: TimeoutCancellationException) {
                RunOutcome(WorkerTestExecutionStatus.TIMED_OUT, "The worker test exceeded its ${request.timeoutMs} ms limit.", "timed_out")
            } catch (e: CancellationException) {
                // A cancellation counts as a stop only if the hook set stopped and this coroutine
                // is still active. If the caller's scope was cancelled, the exception is rethrown
                // and no report is written.
                if (!stopped.element || !currentCoroutineContext().isActive) throw e
                RunOutcome(WorkerTestExecutionStatus.CANCELLED, "The worker test was stopped.", "cancelled")
            }
            // A fresh run manifest rooted at the run directory; finalizeExecution records the
            // worker's outputs and final status in it.
            val store = WorkflowRunManifestStore(
                runDirectory,
                json,
                WorkflowRunManifest(
                    runId = testRunId,
                    workflowId = workflow.id,
                    workflowName = workflow.name,
                    runPath = runDirectory.absolutePath,
                    startedBy = request.startedBy,
                    workflowSnapshot = workflow,
                ),
            )
            // Carries the values fixed at the test's start into the report, including how the
            // Project DB was isolated.
            val reportBuilder = ReportBuilder(target, request, testRunId, startedAt, baseDirectory, isolation)
            RunTestAndSaveReport(
                store, workflow, instance, target, runDirectory, reportFile, outcome, request, logStore, reportBuilder,
                resolvedPorts(staged, target, baseDirectory), activity,
            ).runSuspend(this)
            // The returned report is the one decoded from disk. If the file cannot be read or
            // decoded, the test ends with an exception even though the run itself finished.
            readReport(baseDirectory) ?: error("The worker test report could not be read back from $reportFile.")
        } finally {
            // Removing both the hook and any pending stop id keeps a later cancelTest for this id
            // from acting on a finished test.
            cancelHooks.remove(testRunId)
            cancelRequested.remove(testRunId)
            activeTests.update { tests -> tests.filterNot { it.testRunId == testRunId } }
            // Runs after the progress entry is removed, so the sandbox DB is checkpointed and the
            // run folder unprotected once the test no longer counts as running.
            CleanupProjectFiles(baseDirectory, target, checkReport = false).runSuspend(this)
            // Pruning comes last, once this run's own folder is no longer protected, so the
            // retention policy can weigh it together with older runs.
            retentionPolicy.prune(workerDir, protectedPaths)
        }
    }

    /** The loaded worker version behind [runtimeWorkerTypeId]; loads it when it is installed but not loaded. */
    private suspend fun resolveTarget(runtimeWorkerTypeId: String): WorkerTestTarget {
        // getOrLoadPlugin returns null when the worker is neither loaded nor loadable; that is
        // reported as a staging failure with code "worker_not_found".
        val plugin = workerPluginManager.getOrLoadPlugin(runtimeWorkerTypeId)
            ?: throw WorkerTestStagingException("Worker '$runtimeWorkerTypeId' is not installed or could not be loaded.", "worker_not_found")
        // The schema's metadata name serves as both the display name and the log tag.
        // packageSha256 is left null when the jar cannot be read.
        return WorkerTestTarget(
            runtimeWorkerTypeId = plugin.runtimeWorkerTypeId,
            pluginId = plugin.workerPluginId,
            versionNumber = plugin.versionNumber,
            executorClass = plugin.executorClass,
            schema = plugin.schema,
            displayName = plugin.schema.metadata.name,
            packageSha256 = runCatching { sha256(plugin.jarFile) }.getOrNull(),
            logTag = plugin.schema.metadata.name,
        )
    }

    /** Runs the worker once and keeps its terminal event; a cancelled worker marks the stop as its own. */
    internal suspend fun runAttemptAsync(
        attempt: ItemAttempt,
        executor: WorkerPluginExecutorAdapter,
        worker: WorkerInstance,
        workflow: Workflow,
        runDirectory: File,
        executionState: WorkerExecutionState,
        context: FolderExecutionContext,
        lastEvent: Ref.ObjectRef<WorkflowEvent>,
        stopRequested: Ref.BooleanRef,
    ) {
        // The worker writes into run/output; finalizeExecution validates the same folder against
        // the schema's output ports.
        val outputFolder = File(runDirectory, OUTPUT_DIR).apply { mkdirs() }
        if (context.itemSelection != null) {
            // attempt.index is zero-based and is shown one-based. For example, index 2 of 5 logs
            // "item 3 of 5".
            currentLoggerOrNull()?.info("Simulating item ${attempt.index + 1} of ${attempt.count} (${attempt.displayKey}), attempt ${attempt.attempt}")
        }
        // collect returns only when the worker's event flow completes. If more than one terminal
        // event arrives, the last one is kept.
        executor.executeReactive(worker, workflow, outputFolder, executionState, context).collect { event ->
            when (event) {
                is WorkflowEvent.WorkerCompleted, is WorkflowEvent.WorkerPartialSuccess, is WorkflowEvent.WorkerFailed -> lastEvent.element = event
                is WorkflowEvent.WorkerCancelled -> {
                    lastEvent.element = event
                    // A cancellation reported by the worker itself is flagged here. This differs
                    // from stopped, which only the stop hook sets.
                    stopRequested.element = true
                }
                else -> Unit
            }
        }
    }

    /** Records the worker's run in the test's run manifest (output check included) and settles the execution status. */
    internal fun finalizeExecution(
        store: WorkflowRunManifestStore,
        workflowId: String,
        instance: WorkerInstance,
        target: WorkerTestTarget,
        runDirectory: File,
        reportFile: File,
        outcome: RunOutcome,
    ): FinalizedExecution {
        // A report left from an earlier write of this run is replaced, never mixed with the new one.
        reportFile.delete()
        // recordWorkerRun checks the files in run/output against the schema and returns the issues
        // it finds along with recording the run.
        val validation = store.recordWorkerRun(instance, target.schema, File(runDirectory, OUTPUT_DIR), error = outcome.error)
        // Issue codes are the lowercase names of the validation codes, keyed to the output port
        // they concern.
        val outputIssues = validation.issues.map { WorkerTestIssue(it.code.name.lowercase(), it.outputPortId, it.message) }
        val completedNormally = outcome.status == WorkerTestExecutionStatus.SUCCEEDED || outcome.status == WorkerTestExecutionStatus.PARTIAL_SUCCESS
        // Outputs that break the declared ports fail a run the worker itself reported as done.
        val status = if (completedNormally && outputIssues.isNotEmpty()) WorkerTestExecutionStatus.FAILED else outcome.status
        // The else branch covers FAILED and any other status. Its message falls back from the
        // error to the outcome message to a fixed text.
        when (status) {
            WorkerTestExecutionStatus.SUCCEEDED -> store.markSucceeded()
            WorkerTestExecutionStatus.PARTIAL_SUCCESS -> store.markPartialSuccess()
            WorkerTestExecutionStatus.CANCELLED -> store.cancelRun(outcome.message)
            WorkerTestExecutionStatus.TIMED_OUT -> store.markTimedOut(outcome.message)
            else -> store.markFailed(outcome.error ?: outcome.message ?: "Worker test failed.")
        }
        // Only debug artifacts recorded for this test's single worker instance are kept, flattened
        // into one list of paths and sizes.
        val debugArtifacts = store.manifest().debugArtifactManifests
            .filter { it.workerId == instance.id }
            .flatMap { it.artifacts }
            .map { WorkerTestDebugArtifact(it.runRelativePath, it.sizeBytes) }
        // message is set only when output issues downgraded the status. error prefers the worker's
        // own error; otherwise it joins the issue messages, so two issues "a" and "b" give "a; b".
        return FinalizedExecution(
            executionStatus = status,
            message = if (status != outcome.status) "Worker '${target.displayName}' ($workflowId) produced outputs that do not match its ports." else null,
            error = outcome.error ?: outputIssues.takeIf { it.isNotEmpty() }?.joinToString("; ") { it.message },
            outputManifest = store.manifest().outputManifests.lastOrNull { it.workerId == instance.id },
            outputIssues = outputIssues,
            partialSuccess = outcome.partialSuccess,
            debugArtifacts = debugArtifacts,
        )
    }

    // Every declared output port gets an entry, even one without artifacts. With a null manifest
    // every port reports artifactCount 0 and an empty list.
    internal fun buildOutputPorts(manifest: WorkerOutputManifest?, target: WorkerTestTarget): List<WorkerTestOutputPort> =
        target.schema.effectiveOutputPorts().map { port ->
            val artifacts = manifest?.outputsByPort?.get(port.id)?.artifacts.orEmpty()
            WorkerTestOutputPort(
                portId = port.id,
                label = port.label,
                artifactCount = artifacts.size,
                artifacts = artifacts.map { WorkerTestArtifactSummary(it.runRelativePath, it.kind, it.format, it.sizeBytes) },
            )
        }

    // The parent folder is created first, because the run folder may be missing when the report is
    // written.
    internal fun writeReport(reportFile: File, report: WorkerTestReport) {
        reportFile.parentFile?.mkdirs()
        // The report is written to report.json.tmp first so that readers do not see a half-written
        // report.json when the rename succeeds.
        val temporary = File(reportFile.parentFile, reportFile.name + ".tmp")
        temporary.writeText(json.encodeToString(WorkerTestReport.serializer(), report))
        // renameTo returns false, for example when the target cannot be replaced in place; the
        // text is then copied over and the temporary file is deleted.
        if (!temporary.renameTo(reportFile)) {
            reportFile.writeText(temporary.readText())
            temporary.delete()
        }
    }

    // Returns null both for a missing file and for one that does not decode; listReports relies on
    // this to skip unreadable runs.
    internal fun readReport(baseDirectory: File): WorkerTestReport? {
        val file = File(baseDirectory, REPORT_FILE)
        if (!file.isFile) return null
        return runCatching { json.decodeFromString(WorkerTestReport.serializer(), file.readText()) }.getOrNull()
    }

    /** The sandbox's Project DB is the test's own file; the write-ahead log is folded in so the copy left behind is whole. */
    internal fun closeSandboxSession(projectFile: File) {
        // Only a DB that exists is touched; with EMPTY mode and a worker that made no DB, nothing
        // happens.
        val database = File(projectFile, DATASTORE_FILE)
        if (!database.isFile) return
        // TRUNCATE checkpoints every WAL frame into the main file and empties the -wal file. Any
        // error is swallowed so cleanup continues.
        runCatching {
            java.sql.DriverManager.getConnection("jdbc:sqlite:${database.absolutePath}").use { connection ->
                connection.createStatement().use { it.execute("PRAGMA wal_checkpoint(TRUNCATE)") }
            }
        }
    }

    // Throws WorkerTestStagingException with a code when a snapshot cannot be taken; the caller's
    // finally then cleans up.
    private suspend fun prepareDatastore(request: WorkerTestRequest, sandboxProject: File, baseDirectory: File): WorkerTestDatastoreIsolation {
        // In EMPTY mode nothing is copied; the sandbox project folder starts without a Project DB.
        if (request.datastoreMode == WorkerTestDatastoreMode.EMPTY) {
            return WorkerTestDatastoreIsolation(available = true, kind = "empty")
        }
        // The snapshot is probed again at staging time, because the size or presence of the
        // project's DB may have changed since the UI asked.
        val candidate = probeSnapshotCandidate(request.runtimeWorkerTypeId)
        if (!candidate.initialized) {
            throw WorkerTestStagingException(candidate.unavailableReason ?: "The project's Project DB can't be copied.", "datastore_unavailable")
        }
        // The size in the message is the threshold in MiB: 256 * 1024 * 1024 bytes divided by 1024
        // * 1024 gives 256.
        if (candidate.requiresLargeConfirmation && !request.confirmLargeDatastoreSnapshot) {
            throw WorkerTestStagingException(
                "The project's Project DB is larger than ${LARGE_SNAPSHOT_BYTES / (1024 * 1024)} MiB; confirm the snapshot to copy it.",
                "confirmation_required",
            )
        }
        // The project folder is resolved again, because it may have been closed between the probe
        // and this line.
        val projectFolder = resolveProjectFolder() ?: throw WorkerTestStagingException("No project is open.", "datastore_unavailable")
        val snapshot = File(sandboxProject, DATASTORE_FILE)
        // The file copies block, so they run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            File(projectFolder, DATASTORE_FILE).copyTo(snapshot, overwrite = true)
            // The WAL is copied along so that writes not yet checkpointed into the project's DB
            // are part of the snapshot.
            File(projectFolder, "$DATASTORE_FILE-wal").takeIf { it.isFile }?.copyTo(File(sandboxProject, "$DATASTORE_FILE-wal"), overwrite = true)
        }
        // The hash and size cover the main database file only, not the copied WAL.
        return WorkerTestDatastoreIsolation(
            available = true,
            kind = "project_snapshot",
            sha256 = sha256(snapshot),
            runRelativePath = snapshot.relativeTo(baseDirectory).invariantSeparatorsPath,
            sizeBytes = snapshot.length(),
            sourceDataRevision = candidate.dataRevision,
        )
    }

    /** The attempt a test runs as: the simulated item when one is asked for, otherwise the whole run as item 1 of 1. */
    private fun buildAttempt(
        simulation: WorkerTestItemSimulation?,
        staged: StagedWorkerTestInputs,
        target: WorkerTestTarget,
        testRunId: String,
    ): ItemAttempt {
        // Each staged port becomes a resolved port listing its files first and then its folders,
        // in staging order.
        val ports = staged.bindings.mapValues { (portId, binding) ->
            ResolvedInputPort(portId, binding.files.map { ResolvedArtifact(it, ArtifactKind.FILE) } + binding.folders.map { ResolvedArtifact(it, ArtifactKind.FOLDER) })
        }
        if (simulation == null) {
            // Without a simulation the whole run is presented as item 1 of 1. testRunId stands in
            // for the item, fingerprint and execution key, and the folder name is "001".
            return ItemSelection(
                iteratedInputPortId = "",
                artifact = ResolvedArtifact(testRunId, ArtifactKind.FOLDER),
                resolvedInputs = ResolvedWorkerInputs(ports),
                itemId = testRunId,
                index = 0,
                count = 1,
                displayKey = target.displayName,
                sourceKey = testRunId,
                sourcePath = "",
                inputFingerprint = testRunId,
                executionKey = testRunId,
                folderName = "001",
                attempt = 1,
            )
        }
        // A port id that was not staged gives an empty list, so the index check below rejects it
        // like any out-of-range index.
        val items = ports[simulation.iteratedInputPortId]?.artifacts.orEmpty()
        // itemIndex is zero-based. For example, itemIndex 3 with 2 staged items fails with "has no
        // item 4 to simulate (2 staged)".
        val item = items.getOrNull(simulation.itemIndex) ?: throw WorkerTestStagingException(
            "Input '${simulation.iteratedInputPortId}' has no item ${simulation.itemIndex + 1} to simulate (${items.size} staged).",
            "invalid_inputs",
            simulation.iteratedInputPortId,
        )
        // The staged content hash is preferred; when the path has none, the SHA-256 of the path
        // text is used instead, with the same "sha256:" prefix either way.
        val fingerprint = "sha256:" + (staged.hashesByStagedPath[item.path] ?: sha256Text(item.path))
        // count defaults to the number of staged items on the port. folderName is the one-based
        // index padded to three digits, so itemIndex 4 gives "005".
        return ItemSelection(
            iteratedInputPortId = simulation.iteratedInputPortId,
            artifact = item,
            // The worker sees the iterated port holding just its item, as in a fan-out.
            resolvedInputs = ResolvedWorkerInputs(ports + (simulation.iteratedInputPortId to ResolvedInputPort(simulation.iteratedInputPortId, listOf(item)))),
            itemId = fingerprint,
            index = simulation.itemIndex,
            count = simulation.count ?: items.size,
            displayKey = File(item.path).name,
            sourceKey = File(item.path).name,
            sourcePath = item.path,
            inputFingerprint = fingerprint,
            executionKey = "$testRunId:${simulation.itemIndex}",
            folderName = "%03d".format(simulation.itemIndex + 1),
            attempt = simulation.attempt,
        )
    }

    // Describes each staged port for the report, with paths relative to the test folder and sizes
    // for files only.
    private fun resolvedPorts(staged: StagedWorkerTestInputs, target: WorkerTestTarget, baseDirectory: File): List<WorkerTestResolvedPort> {
        val labels = target.schema.effectiveInputPorts().associate { it.id to it.label }
        return staged.bindings.map { (portId, binding) ->
            val artifacts = binding.files.map { it to ArtifactKind.FILE } + binding.folders.map { it to ArtifactKind.FOLDER }
            // requested falls back to the resolved count when staging kept no requested count for
            // the port; folders get a null size.
            WorkerTestResolvedPort(
                portId = portId,
                label = labels[portId] ?: portId,
                requested = staged.requestedCounts[portId] ?: artifacts.size,
                resolved = artifacts.size,
                artifacts = artifacts.map { (path, kind) ->
                    WorkerTestArtifactSummary(
                        runRelativePath = File(path).relativeTo(baseDirectory).invariantSeparatorsPath,
                        kind = kind,
                        sizeBytes = File(path).takeIf { it.isFile }?.length(),
                        sha256 = staged.hashesByStagedPath[path],
                    )
                },
            )
        }
    }

    // Both lists empty matches the first branch and yields UserFiles with an empty list.
    private fun WorkerTestInputBinding.toInputBinding(): InputBinding = when {
        folders.isEmpty() -> InputBinding.UserFiles(files)
        files.isEmpty() -> InputBinding.UserFolders(folders)
        else -> InputBinding.Mixed(userFiles = files, userFolders = folders)
    }

    /** How the worker's run ended, before outputs and assertions are checked. */
    internal data class RunOutcome(
        val status: WorkerTestExecutionStatus,
        val message: String? = null,
        val errorCode: String? = null,
        val error: String? = null,
        val partialSuccess: WorkerTestPartialSuccess? = null,
    ) {
        companion object {
            /**
             * Maps the last terminal event to an outcome. Null or any other event type is FAILED
             * with "no_outcome"; a worker failure carries its error as both message and error.
             */
            fun of(event: WorkflowEvent?): RunOutcome = when (event) {
                is WorkflowEvent.WorkerCompleted -> RunOutcome(WorkerTestExecutionStatus.SUCCEEDED)
                is WorkflowEvent.WorkerPartialSuccess -> RunOutcome(
                    WorkerTestExecutionStatus.PARTIAL_SUCCESS,
                    message = event.warning,
                    partialSuccess = WorkerTestPartialSuccess(event.filesSucceeded, event.filesFailed),
                )
                is WorkflowEvent.WorkerFailed -> RunOutcome(WorkerTestExecutionStatus.FAILED, message = event.error, errorCode = "worker_failed", error = event.error)
                is WorkflowEvent.WorkerCancelled -> RunOutcome(WorkerTestExecutionStatus.CANCELLED, message = "The worker cancelled its run.", errorCode = "cancelled")
                else -> RunOutcome(WorkerTestExecutionStatus.FAILED, message = "The worker ended without reporting an outcome.", errorCode = "no_outcome")
            }
        }
    }

    // The finalized view of a run: the status after the output check, the recorded output
    // manifest, and what the report needs from the manifest.
    internal data class FinalizedExecution(
        val executionStatus: WorkerTestExecutionStatus,
        val message: String?,
        val error: String?,
        val outputManifest: WorkerOutputManifest?,
        val outputIssues: List<WorkerTestIssue>,
        val partialSuccess: WorkerTestPartialSuccess?,
        val debugArtifacts: List<WorkerTestDebugArtifact>,
    )

    /** Builds the report of one test run from what is fixed at its start and what its end brought. */
    internal inner class ReportBuilder(
        private val target: WorkerTestTarget,
        private val request: WorkerTestRequest,
        private val testRunId: String,
        private val startedAt: Long,
        private val baseDirectory: File,
        private val datastoreIsolation: WorkerTestDatastoreIsolation,
    ) {
        /**
         * Builds the report in one call. The caller must pass the finalized status, not the raw
         * outcome status, since assertion failures are judged against it.
         */
        fun buildReport(
            completedAt: Long,
            executionStatus: WorkerTestExecutionStatus,
            assertions: List<WorkerTestAssertionResult>,
            message: String?,
            errorCode: String?,
            error: String?,
            resolvedInputs: List<WorkerTestResolvedPort>,
            outputs: List<WorkerTestOutputPort>,
            outputIssues: List<WorkerTestIssue>,
            partialSuccess: WorkerTestPartialSuccess?,
            debugArtifacts: List<WorkerTestDebugArtifact>,
            logCount: Int,
            logTail: List<String>,
            lastActivity: WorkerActivitySnapshot?,
        ): WorkerTestReport {
            // Failed assertions override only a run that reached its end; a FAILED, CANCELLED or
            // TIMED_OUT run keeps its own status.
            val ranToEnd = executionStatus == WorkerTestExecutionStatus.SUCCEEDED || executionStatus == WorkerTestExecutionStatus.PARTIAL_SUCCESS
            val status = if (ranToEnd && assertions.any { !it.passed }) {
                WorkerTestStatus.ASSERTION_FAILED
            } else {
                // valueOf by name requires WorkerTestStatus to declare a constant with each
                // execution status name; otherwise it throws IllegalArgumentException.
                WorkerTestStatus.valueOf(executionStatus.name)
            }
            // Matching is a case-insensitive substring search, so keys such as "apiKey", "API-KEY"
            // and "dbPassword" are redacted, and so is any key merely containing "token".
            val secretKeys = request.parameters.keys.filter { key -> SECRET_NAME.containsMatchIn(key) }
            return WorkerTestReport(
                testRunId = testRunId,
                pluginId = target.pluginId,
                runtimeWorkerTypeId = target.runtimeWorkerTypeId,
                versionNumber = target.versionNumber,
                displayName = target.displayName,
                status = status,
                executionStatus = executionStatus,
                startedAt = startedAt,
                completedAt = completedAt,
                durationMs = completedAt - startedAt,
                message = message ?: assertions.firstOrNull { !it.passed }?.message,
                errorCode = errorCode ?: if (status == WorkerTestStatus.ASSERTION_FAILED) "assertion_failed" else null,
                error = error,
                startedBy = request.startedBy,
                label = request.label,
                fixtureName = request.fixtureName,
                fixtureRevision = request.fixtureRevision,
                fixtureCaseHash = request.fixtureCaseHash,
                runPath = File(baseDirectory, "run").absolutePath,
                sandboxProjectRoot = File(baseDirectory, "project").absolutePath,
                sourceRevision = request.sourceRevision,
                packageSha256 = target.packageSha256,
                schemaHash = target.schemaHash,
                parameters = WorkerTestParameterSnapshot(
                    values = request.parameters.mapValues { (key, value) -> if (key in secretKeys) "[REDACTED]" else value },
                    redactedKeys = secretKeys,
                ),
                resolvedInputs = resolvedInputs,
                outputs = outputs,
                outputIssues = outputIssues,
                partialSuccess = partialSuccess,
                assertions = assertions,
                datastoreIsolation = datastoreIsolation,
                debugArtifacts = debugArtifacts,
                logCount = logCount,
                logTail = logTail,
                lastActivity = lastActivity,
            )
        }
    }

    /** Log lines kept in a report: credentials redacted, each line capped. */
    private class TestLogLineFormatter(private val redactor: Redactor = Redactor()) {
        /**
         * Redaction runs before the cap. A 2,500-character redacted line becomes its first 2,000
         * characters plus "...", 2,003 in all.
         */
        fun formatLogLine(line: String): String {
            val redacted = redactor.redact(line)
            return if (redacted.length > MAX_LOG_LINE_CHARS) redacted.take(MAX_LOG_LINE_CHARS) + "..." else redacted
        }
    }

    private companion object {
        const val TEST_WORKER_ID = "worker"
        const val OUTPUT_DIR = "output"
        const val REPORT_FILE = "report.json"
        const val DATASTORE_FILE = "datastore.db"
        /**
         * 256 MiB; a snapshot whose database plus WAL exceeds this needs explicit confirmation.
         */
        const val LARGE_SNAPSHOT_BYTES = 256L * 1024 * 1024
        const val MAX_LOG_LINE_CHARS = 2_000
        /**
         * Parameter keys that match this pattern have their values replaced with "[REDACTED]" in
         * the report.
         */
        val SECRET_NAME = Regex("(?i)(api[_-]?key|token|secret|password)")

        /**
         * Replaces each disallowed character one for one, so "my worker/1" becomes "my_worker_1".
         * Different ids can therefore map to the same folder.
         */
        fun safeSegment(id: String): String = id.replace(Regex("[^a-zA-Z0-9._-]"), "_")

        /**
         * Streams the file in 64 KiB chunks, so large snapshots are hashed without being loaded
         * into memory; the result is lowercase hex.
         */
        fun sha256(file: File): String = file.inputStream().use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Hashes the string's UTF-8 bytes, since toByteArray uses UTF-8 by default, and returns
         * lowercase hex.
         */
        fun sha256Text(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/**
 * Lets the runner look up a worker type by id in the registry; the result is null when find has no
 * match.
 */
private fun WorkerTypeRegistry.findWorkerType(id: String): WorkerType? = find(id)

/**
 * Exposes the worker type's colour as the value passed to runWithColor for the test's log lines.
 */
private fun WorkerType.colorValue(): androidx.compose.ui.graphics.Color = color
