/*
 * Groups a fixture case with its input bindings and drift warnings.
 */
package com.quameren.desktop.domain.usecases.workertest

data class WorkerTestFixtureLoad(
    val case: WorkerTestFixtureCase,
    val inputs: Map<String, WorkerTestInputBinding>,
    val driftWarnings: List<String>,
)
