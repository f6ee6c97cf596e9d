/*
 * Holds the result of one worker test run as a kotlinx-serializable record: identifiers, status,
 * timing, provenance hashes, inputs, outputs, issues, assertions, debug artifacts and log lines.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.usecases.workertest.WorkerTestArtifactSummary
import com.quameren.desktop.domain.usecases.workertest.WorkerTestAssertionResult
import kotlinx.serialization.Serializable

/**
 * Only testRunId, pluginId, runtimeWorkerTypeId, status, executionStatus, durationMs and runPath
 * lack defaults, so decoding fails when any of them is absent. Every other field falls back to
 * null, an empty list or zero. status and executionStatus are plain strings, so any value decodes.
 */
@Serializable
data class IpekMcpWorkerTestSummary(
    val testRunId: String,
    val pluginId: String,
    val runtimeWorkerTypeId: String,
    val versionNumber: Int? = null,
    val status: String,
    val executionStatus: String,
    val durationMs: Long,
    val runPath: String,
    val message: String? = null,
    val errorCode: String? = null,
    val error: String? = null,
    val fixtureName: String? = null,
    val fixtureRevision: String? = null,
    val sourceRevision: String? = null,
    val schemaHash: String? = null,
    val packageSha256: String? = null,
    val fixtureDrift: List<String> = emptyList(),
    val mergedFromFixture: List<String> = emptyList(),
    val resolvedInputs: List<IpekMcpWorkerTestPort> = emptyList(),
    val inputIssues: List<IpekMcpWorkerTestIssue> = emptyList(),
    val parameterIssues: List<IpekMcpWorkerTestParameterIssue> = emptyList(),
    val outputs: List<IpekMcpWorkerTestPort> = emptyList(),
    val outputIssues: List<IpekMcpWorkerTestIssue> = emptyList(),
    val partialSuccess: IpekMcpWorkerTestPartial? = null,
    val assertions: List<WorkerTestAssertionResult> = emptyList(),
    val datastoreIsolation: IpekMcpWorkerTestDatastore? = null,
    val debugArtifacts: List<WorkerTestArtifactSummary> = emptyList(),
    val logCount: Int = 0,
    val logTail: List<String> = emptyList()
)
