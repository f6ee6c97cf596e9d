package com.quameren.desktop.ui.screens.library

import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionSource

/** Reads the source of one version of a plugin; null when reading fails. */
internal class ReadVersionSourceLambda(
    private val manager: WorkerPluginPackageManager,
) : suspend (String, Int) -> WorkerPluginVersionSource? {
    /**
     * Any exception thrown by the read is swallowed and becomes null, so callers get no error
     * detail.
     */
    override suspend fun invoke(pluginId: String, version: Int): WorkerPluginVersionSource? =
        runCatching { manager.readVersionSource(pluginId, version) }.getOrNull()
}
