/*
 * Holds the result of one worker test run as an immutable, serializable record: its identity,
 * status, timing, fixture and package provenance, resolved inputs and outputs, issues, assertions,
 * debug artifacts and a tail of logs.
 */
package com.quameren.desktop.domain.usecases.workertest

import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, decoding fills any absent field that has a default from that
 * default, so older or partial reports still load, while a missing field without a default, such
 * as runPath or startedBy, makes decoding fail.
 */
@Serializable
data class WorkerTestReport(
    val testRunId: String,
    val pluginId: String,
    val runtimeWorkerTypeId: String,
    val versionNumber: Int? = null,
    val displayName: String,
    val status: WorkerTestStatus,
    val executionStatus: WorkerTestExecutionStatus,
    val startedAt: Long,
    val completedAt: Long,
    val durationMs: Long,
    val message: String? = null,
    val errorCode: String? = null,
    val error: String? = null,
    val startedBy: String,
    val label: String? = null,
    val fixtureName: String? = null,
    val fixtureRevision: String? = null,
    val fixtureCaseHash: String? = null,
    val runPath: String,
    val sandboxProjectRoot: String,
    val sourceRevision: String? = null,
    val packageSha256: String? = null,
    val schemaHash: String? = null,
    val runKind: String = RUN_KIND_WORKER_TEST,
    val parameters: WorkerTestParameterSnapshot = WorkerTestParameterSnapshot(),
    val settingsPresence: List<String> = emptyList(),
    val resolvedInputs: List<WorkerTestResolvedPort> = emptyList(),
    val inputIssues: List<WorkerTestIssue> = emptyList(),
    val parameterIssues: List<WorkerTestParameterIssue> = emptyList(),
    val outputs: List<WorkerTestOutputPort> = emptyList(),
    val outputIssues: List<WorkerTestIssue> = emptyList(),
    val partialSuccess: WorkerTestPartialSuccess? = null,
    val assertions: List<WorkerTestAssertionResult> = emptyList(),
    val datastoreIsolation: WorkerTestDatastoreIsolation? = null,
    val debugArtifacts: List<WorkerTestDebugArtifact> = emptyList(),
    val logCount: Int = 0,
    val logTail: List<String> = emptyList(),
    val lastActivity: WorkerActivitySnapshot? = null,
) {
    companion object {
        /**
         * Default for runKind, so a decoded report that lacks that field is read as a worker test
         * run.
         */
        const val RUN_KIND_WORKER_TEST: String = "WORKER_TEST"
    }
}
