/*
 * Deletes an installed worker: it unloads the plugin, deletes its package, increments two Compose
 * state counters and shows the outcome in a snackbar launched on snackbarScope.
 */
package com.quameren.desktop.ui.screens.library

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import kotlinx.coroutines.CoroutineScope

/** Unloads the plugin and removes its package from the package store. */
internal class DeleteWorkerPackageLambda(
    private val pluginManager: WorkerPluginManager,
    private val pluginId: String,
    private val packageManager: WorkerPluginPackageManager,
    private val workerCount: MutableState<Int>,
    private val refreshCount: MutableState<Int>,
    private val snackbarScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Unloading comes before deletion, so the plugin is already unloaded by the time its
        // package is removed.
        pluginManager.unloadPlugin(pluginId)
        // The Boolean only chooses the snackbar text below, and false is reported as "Worker not
        // found".
        val removed = packageManager.deletePackage(pluginId)
        // Both counters are incremented whatever removed is, so anything reading these states sees
        // a change even when nothing was deleted.
        workerCount.value++
        refreshCount.value++
        snackbarScope.showMessage(
            snackbarHostState,
            if (removed) "Removed worker" else "Worker not found",
        )
    }
}
