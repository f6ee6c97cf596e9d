/*
 * Holds everything about a worker test setup and its runs as one immutable value: the target,
 * schema, inputs, parameters, assertions, fixtures, run status, reports and datastore options,
 * with a derived run flag.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.domain.usecases.workertest.WorkerTestAssertion
import com.quameren.desktop.domain.usecases.workertest.WorkerTestDatastoreMode
import com.quameren.desktop.domain.usecases.workertest.WorkerTestDatastoreSnapshotCandidate
import com.quameren.desktop.domain.usecases.workertest.WorkerTestFixtureSummary
import com.quameren.desktop.domain.usecases.workertest.WorkerTestReport
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy

/**
 * Every field has a default, so a no-argument call gives a blank state with no target, nothing
 * running and the EMPTY datastore mode; since all fields are val, changes go through copy().
 */
data class WorkerTestUiState(
    val targetRuntimeId: String? = null,
    val versionNumber: Int? = null,
    val schema: WorkerPluginSchema? = null,
    val inputPorts: List<WorkerTestPortUiModel> = emptyList(),
    val selectedPaths: Map<String, List<String>> = emptyMap(),
    val parameters: Map<String, Any?> = emptyMap(),
    val executionPolicy: WorkerExecutionPolicy = WorkerExecutionPolicy(),
    val assertions: List<WorkerTestAssertion> = emptyList(),
    val fixtures: List<WorkerTestFixtureSummary> = emptyList(),
    val fixtureRevision: String? = null,
    val selectedFixture: String? = null,
    val driftWarnings: List<String> = emptyList(),
    val isRunning: Boolean = false,
    val runningTestRunId: String? = null,
    val lastReport: WorkerTestReport? = null,
    val recentRuns: List<WorkerTestReport> = emptyList(),
    val error: String? = null,
    val notice: String? = null,
    val datastoreMode: WorkerTestDatastoreMode = WorkerTestDatastoreMode.EMPTY,
    val datastoreCandidate: WorkerTestDatastoreSnapshotCandidate? = null,
    val confirmLargeDatastoreSnapshot: Boolean = false
) {
    /**
     * Recomputed on each read. A null target gives false, and so does a set target while isRunning
     * is true; schema and versionNumber are not checked.
     */
    val canRun: Boolean
        get() = targetRuntimeId != null && !isRunning
}
