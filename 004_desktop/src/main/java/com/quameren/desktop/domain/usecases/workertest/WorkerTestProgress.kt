/*
 * Immutable value identifying one worker test run, its plugin, worker type, start time and
 * optional label.
 */
package com.quameren.desktop.domain.usecases.workertest

data class WorkerTestProgress(
    val testRunId: String,
    val pluginId: String,
    val runtimeWorkerTypeId: String,
    val startedAt: Long,
    val label: String?,
)
