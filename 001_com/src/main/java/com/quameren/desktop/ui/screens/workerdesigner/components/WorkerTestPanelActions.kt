/*
 * Groups every callback for worker test actions (paths, parameters, execution policy, assertions,
 * run and stop, fixtures, reports, artifacts, datastore mode and snapshot) into one value that can
 * be passed around as a unit. Each callback defaults to a no-op, so a caller supplies only the
 * ones it handles and the rest do nothing.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import com.quameren.desktop.domain.usecases.workertest.WorkerTestAssertion
import com.quameren.desktop.domain.usecases.workertest.WorkerTestDatastoreMode
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy

/**
 * As a data class it compares its lambdas by reference, so two instances are equal only when they
 * hold the same function objects.
 */
data class WorkerTestPanelActions(
    val onAddPaths: (String, List<String>) -> Unit = { _, _ -> },
    val onRemovePath: (String, String) -> Unit = { _, _ -> },
    val onParameterChange: (String, Any) -> Unit = { _, _ -> },
    val onExecutionPolicyChange: (WorkerExecutionPolicy) -> Unit = {},
    val onAssertionsChange: (List<WorkerTestAssertion>) -> Unit = {},
    val onRun: () -> Unit = {},
    val onStop: () -> Unit = {},
    val onLoadFixture: (String) -> Unit = {},
    val onSaveFixture: (String) -> Unit = {},
    val onDeleteFixture: (String) -> Unit = {},
    val onSelectReport: (String) -> Unit = {},
    val onOpenRunFolder: (String) -> Unit = {},
    val onOpenArtifact: (String, String) -> Unit = { _, _ -> },
    val onDatastoreModeChange: (WorkerTestDatastoreMode) -> Unit = {},
    val onConfirmLargeDatastoreSnapshot: (Boolean) -> Unit = {},
    val onRefreshDatastoreCandidate: () -> Unit = {},
)
