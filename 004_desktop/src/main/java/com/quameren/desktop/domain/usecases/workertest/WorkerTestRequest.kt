/*
 * Immutable description of one worker test: the worker type to run, its parameters and input
 * bindings, optional execution policy and assertions, fixture and revision metadata, and datastore
 * snapshot options.
 */
package com.quameren.desktop.domain.usecases.workertest

import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy

/**
 * Only runtimeWorkerTypeId is required; every other field has a default, so a request built from
 * just the worker type gets empty parameters, inputs and assertions, a 300_000 ms timeout, EMPTY
 * datastore mode and every confirmation flag false.
 */
data class WorkerTestRequest(
    val runtimeWorkerTypeId: String,
    val parameters: Map<String, Any?> = emptyMap(),
    val inputs: Map<String, WorkerTestInputBinding> = emptyMap(),
    val executionPolicy: WorkerExecutionPolicy? = null,
    val assertions: List<WorkerTestAssertion> = emptyList(),
    val label: String? = null,
    val fixtureName: String? = null,
    val sourceRevision: String? = null,
    val fixtureRevision: String? = null,
    val fixtureCaseHash: String? = null,
    val confirmTest: Boolean = false,
    val timeoutMs: Long = 300_000L,
    val startedBy: String = "builder",
    val datastoreMode: WorkerTestDatastoreMode = WorkerTestDatastoreMode.EMPTY,
    val expectedDatastoreRevision: Long? = null,
    val confirmDatastoreSnapshot: Boolean = false,
    val confirmLargeDatastoreSnapshot: Boolean = false,
    val simulateItem: WorkerTestItemSimulation? = null,
) {
    /**
     * Declared empty, it still gives the class a Companion that extension members can be attached
     * to.
     */
    companion object
}
