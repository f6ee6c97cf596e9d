package com.quameren.desktop.domain.usecases.workertest

import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import java.io.File

/**
 * What a finished worker test is held to, and how many of a worker's test runs are kept: the
 * assertions are checked by [WorkerTestEvaluator], and runs beyond [maxRunsPerWorker] are deleted
 * oldest first.
 */
class WorkerTestRetentionPolicy(
    private val maxRunsPerWorker: Int = 20,
    private val evaluator: WorkerTestEvaluator = WorkerTestEvaluator(),
) {
    fun evaluateAssertions(
        assertions: List<WorkerTestAssertion>,
        status: WorkerTestExecutionStatus,
        manifest: WorkerOutputManifest?,
    ): List<WorkerTestAssertionResult> = evaluator.evaluateAll(assertions, status, manifest)

    /** Deletes the oldest run folders under [workerDir] beyond the limit; [keep] (canonical paths) are never deleted. */
    fun prune(workerDir: File, keep: Set<String>) {
        val runs = workerDir.listFiles { file -> file.isDirectory }.orEmpty().sortedByDescending { it.lastModified() }
        runs.drop(maxRunsPerWorker)
            .filter { runCatching { it.canonicalPath }.getOrNull() !in keep }
            .forEach { it.deleteRecursively() }
    }
}
