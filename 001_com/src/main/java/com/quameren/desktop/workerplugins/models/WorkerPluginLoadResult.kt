/*
 * Sealed outcomes of loading one worker plugin, letting callers branch exhaustively on success, an
 * already-loaded id, an SDK mismatch or a failure that keeps the jar and cause.
 */
package com.quameren.desktop.workerplugins.models

import java.io.File

sealed class WorkerPluginLoadResult {

    data class Success(
        val workerPlugin: LoadedWorkerPlugin
    ) : WorkerPluginLoadResult()

    data class AlreadyLoaded(
        val workerPluginId: String
    ) : WorkerPluginLoadResult()

    data class IncompatibleSdk(
        val workerPluginId: String,
        val requiredSdk: String,
        val currentSdk: String
    ) : WorkerPluginLoadResult()

    data class Failure(
        val jarFile: File,
        val error: Throwable,
        val message: String
    ) : WorkerPluginLoadResult()
}
