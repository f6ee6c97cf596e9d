/*
 * Immutable description of the worker a test runs against: worker type and plugin ids, the
 * WorkerExecutor subclass, its plugin schema and display name, plus optional version, hashes, log
 * tag and colour.
 */
package com.quameren.desktop.domain.usecases.workertest

import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.WorkerExecutor

data class WorkerTestTarget(
    val runtimeWorkerTypeId: String,
    val pluginId: String,
    val versionNumber: Int?,
    val executorClass: Class<out WorkerExecutor>,
    val schema: WorkerPluginSchema,
    val displayName: String,
    val schemaHash: String? = null,
    val packageSha256: String? = null,
    val logTag: String? = null,
    val colorHex: String? = null,
)
