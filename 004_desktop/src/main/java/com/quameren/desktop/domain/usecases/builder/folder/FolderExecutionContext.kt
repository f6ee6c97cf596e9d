/*
 * Carries everything a folder execution needs: workspace and project directories, a status
 * tracker, a state store, progress and activity callbacks, run flags and executor overrides. The
 * callbacks default to no-ops and most flags to false or null, so callers set only what differs.
 * executorFor is the lookup path for the overrides.
 */
package com.quameren.desktop.domain.usecases.builder.folder

import com.quameren.desktop.domain.usecases.builder.RuntimeInputSelection
import com.quameren.desktop.domain.usecases.builder.WorkerStateStore
import com.quameren.desktop.domain.usecases.builder.WorkerStatusTracker
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.workerplugin.sdk.ExecutionMode
import com.quameren.workerplugin.sdk.TriggerExecutionContext
import com.quameren.workerplugin.sdk.domain.WorkerActivitySnapshot
import java.io.File

data class FolderExecutionContext(
    val workspaceDir: File,
    val projectRoot: File,
    val eventBus: WorkerStatusTracker,
    @JvmField val stateManager: WorkerStateStore,
    @JvmField val onProgress: (Int, Int) -> Unit = { _, _ -> },
    val onWorkerActivity: (String, WorkerActivitySnapshot) -> Unit = { _, _ -> },
    val runId: String = "",
    val executionMode: ExecutionMode = ExecutionMode.WORKFLOW,
    val itemSelection: ItemAttempt? = null,
    val isolatedWorkerRun: Boolean = false,
    val schedulerOwnsDependencies: Boolean = false,
    val largeFanOutAcknowledged: Boolean = false,
    val trigger: TriggerExecutionContext? = null,
    val runtimeInputSelection: RuntimeInputSelection? = null,
    /** Executor overrides keyed by canonical runtime id. */
    @JvmField val executorOverrides: Map<String, WorkerExecutor2> = emptyMap(),
) {
    // Passes the id through WorkerIdResolver.canonicalRuntimeId before the map lookup, so an
    // override matches only if its key equals the canonical form; returns null when nothing
    // matches.
    fun executorFor(runtimeId: String): WorkerExecutor2? =
        executorOverrides[WorkerIdResolver.canonicalRuntimeId(runtimeId)]
}
