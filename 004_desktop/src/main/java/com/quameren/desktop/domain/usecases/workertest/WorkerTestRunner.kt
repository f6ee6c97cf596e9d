package com.quameren.desktop.domain.usecases.workertest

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

class WorkerTestRunner(
    private val retentionPolicy: WorkerTestRetentionPolicy,
) {
    /**
     * The Ref fields are shared with the caller, so flags set here are visible to it.
     */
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
        suspend fun runSuspend() {
        val workerType = runner.workspaceRepository.findWorkerType(target.runtimeWorkerTypeId)
        // No worker type gives a null color.
        runWithColor(workerType?.colorValue()) {
            runWithTags(target.logTag ?: target.displayName) {
                // When request.timeoutMs elapses, this cancels the whole scope, including the
                // async attempt.
                withTimeout(request.timeoutMs) {
                    // Keeps the async attempt a child of this block, so its failure or
                    // cancellation propagates here.
                    coroutineScope {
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
                        // Sets stopped before cancelling, so it is already true when the
                        // cancellation surfaces; a timeout leaves it false.
                        val cancelTest: () -> Unit = {
                            stopped.element = true
                            job.cancel(CancellationException("Worker test stopped"))
                        }
                        // A stop requested before the hook was registered is applied right away.
                        runner.cancelHooks[testRunId] = cancelTest
                        // remove both checks and clears the pending request, so an early stop is
                        // applied once.
                        if (runner.cancelRequested.remove(testRunId)) {
                            cancelTest()
                        }
                        // Rethrows the attempt's failure, or the CancellationException after a
                        // stop.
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
        suspend fun runSuspend(scope: CoroutineScope) {
            // The outcome is read from the shared ref at this point, so whatever value was last
            // stored there is the one finalized.
            val finalized = finalizeExecution(store, workflow.id, instance, target, runDirectory, reportFile, outcome.element)
            val assertionIssues = retentionPolicy.evaluateAssertions(
                request.assertions,
                finalized.executionStatus,
                finalized.outputManifest
            )
            val logEntries = logStore.getEntries(workflow.id)
            val longValue =
                clockMillis.invoke()
            val status = finalized.executionStatus
            // The finalized message wins. The outcome's message is used only when finalization
            // produced none.
            val message = finalized.message ?: outcome.element.message
            val errorCode = outcome.element.errorCode
            val error = finalized.error
            val outputPorts = buildOutputPorts(finalized.outputManifest, target)
            // Counts every entry for the workflow, not only the 40 kept below, so a run with 125
            // entries reports 125 while listing 40 lines.
            val size = logEntries.size
            val recentEntries = logEntries.takeLast(40)
            val logLines = ArrayList<String>(recentEntries.size)
            for (entry in recentEntries) {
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
            writeReport(reportFile, report)
        }
    }

    /**
     * Same finalization as RunTestAndSaveReport, but returns the result to the caller instead of
     * building and writing a report.
     */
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
        suspend fun runSuspend(scope: CoroutineScope) {
            val projectFile = File(baseDirectory, "project")
            closeSandboxSession(projectFile)
            // Protection is keyed by canonical path. If resolving it fails, nothing is removed and
            // the directory stays protected.
            val canonical = runCatching { baseDirectory.canonicalPath }.getOrNull()
            if (canonical != null) {
                protectedPaths.remove(canonical)
            }
            isRunning(target.pluginId)
            // The report is read only when requested.
            if (checkReport) {
                readReport(baseDirectory)
            }
        }
    }

    // Orders map entries by their string key.
    class KeyComparator<T> : Comparator<MutableMap.MutableEntry<String, T?>> {
        /**
         * Case-sensitive lexicographic order on the key, so "B" sorts before "a". Values are
         * ignored and may be null.
         */
        override fun compare(first: MutableMap.MutableEntry<String, T?>, second: MutableMap.MutableEntry<String, T?>): Int {
            val key: String = first.key
            return compareValues(key, second.key)
        }
    }
}
