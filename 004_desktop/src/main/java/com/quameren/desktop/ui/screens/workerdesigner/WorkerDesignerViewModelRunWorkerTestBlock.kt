/*
 * Builds a WorkerTestRequest from the test panel state, runs it through the given runner, and
 * writes the outcome back into the view model's testState. On success, analytics tracking is
 * attempted and the report plus that plugin's recent runs are stored. On failure, cancellation
 * clears isRunning and is rethrown, while other errors become a notice.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import kotlinx.coroutines.flow.update

internal suspend fun WorkerDesignerViewModel.runWorkerTestBlock(
    runWorkerTestRuntimeId: String,
    runWorkerTestState: WorkerTestUiState,
    runWorkerTestSourceRevision: String?,
    runWorkerTestFixtureCaseHash: String?,
    runService: com.quameren.desktop.domain.usecases.workertest.WorkerTestRunner,
) {
    val state = runWorkerTestState

    // confirmTest is always true, and confirmDatastoreSnapshot is true only in PROJECT_SNAPSHOT
    // mode. expectedDatastoreRevision is null when no datastore candidate is set.
    val request = com.quameren.desktop.domain.usecases.workertest.WorkerTestRequest(
        runtimeWorkerTypeId = runWorkerTestRuntimeId,
        parameters = state.parameters,
        inputs = state.selectedPaths.mapValues { (_, paths) ->
            val (directories, files) = paths.partition { path -> java.io.File(path).isDirectory }
            // Each path is split by whether it is a directory on disk right now, and missing paths
            // count as files. For example, [/a/dir, /a/x.csv] gives folders [/a/dir] and files
            // [/a/x.csv].
            com.quameren.desktop.domain.usecases.workertest.WorkerTestInputBinding(
                files = files,
                folders = directories,
            )
        },
        executionPolicy = state.executionPolicy,
        assertions = state.assertions,
        fixtureName = state.selectedFixture,
        sourceRevision = runWorkerTestSourceRevision,
        fixtureRevision = state.fixtureRevision,
        fixtureCaseHash = runWorkerTestFixtureCaseHash,
        confirmTest = true,
        label = "builder",
        datastoreMode = state.datastoreMode,
        expectedDatastoreRevision = state.datastoreCandidate?.dataRevision,
        confirmDatastoreSnapshot = state.datastoreMode ==
            com.quameren.desktop.domain.usecases.workertest.WorkerTestDatastoreMode.PROJECT_SNAPSHOT,
        confirmLargeDatastoreSnapshot = state.confirmLargeDatastoreSnapshot,
    )
    // Exceptions from runTest other than cancellation are captured here and shown as a message instead of propagating.
    val outcome = runCatching { runService.runTest(request) }
    outcome.onSuccess { report ->
        runCatching {
            // runCatching keeps a tracking failure from skipping the state update below. The input
            // bucket counts input bindings, not individual files.
            analyticsService.track(
                com.quameren.desktop.analytics.AnalyticsEvent.WORKER_TEST_COMPLETED,
                builderAnalyticsProperties() + mapOf(
                    com.quameren.desktop.analytics.AnalyticsKey.RESULT.pair(report.status.name.lowercase()),
                    com.quameren.desktop.analytics.AnalyticsKey.DURATION_BUCKET.pair(
                        com.quameren.desktop.analytics.AnalyticsBuckets.bucket(report.durationMs),
                    ),
                    com.quameren.desktop.analytics.AnalyticsKey.INPUT_BINDING_COUNT_BUCKET.pair(
                        com.quameren.desktop.analytics.AnalyticsBuckets.bucket(request.inputs.size),
                    ),
                    com.quameren.desktop.analytics.AnalyticsKey.TRIGGER.pair("builder_test_panel"),
                ),
            )
        }
        // listReports runs inside the update lambda, and update may run that lambda more than once
        // if the state changes concurrently.
        _uiState.update {
            it.copy(
                testState = it.testState.copy(
                    isRunning = false,
                    error = null,
                    lastReport = report,
                    recentRuns = runService.listReports(report.pluginId),
                ),
            )
        }
    }.onFailure { error ->
        if (error is kotlin.coroutines.cancellation.CancellationException) {
            // isRunning is cleared first so a cancelled run does not leave the panel stuck as
            // running. Rethrowing keeps coroutine cancellation working.
            _uiState.update { it.copy(testState = it.testState.copy(isRunning = false)) }
            throw error
        }
        val message = (error as? com.quameren.desktop.domain.usecases.workertest.WorkerTestStagingException)?.message
            ?: "Worker test failed to start: ${error.message}"
        // A staging exception shows its own text. Other failures, or a staging exception with a
        // null message, get the generic prefix. The text goes into notice, and error stays null.
        _uiState.update {
            it.copy(testState = it.testState.copy(isRunning = false, error = null, notice = message))
        }
    }
}
