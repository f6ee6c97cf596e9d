/*
 * Exposes the package manager's readme lookup as a suspend function from package id to text.
 */
package com.quameren.desktop.ui.screens.library

import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager

/** Loads the readme of a worker package. */
internal class ReadPackageReadmeLambda(
    private val manager: WorkerPluginPackageManager,
) : suspend (String) -> String? {
    /**
     * A null result from the manager passes straight through to the caller.
     */
    override suspend fun invoke(packageId: String): String? = manager.readPackageReadme(packageId)
}
