package com.quameren.desktop.domain.projectpackage

/**
 * Tells the project package export whether a worker version can be had from the Marketplace
 * catalog, so the package can list it by reference instead of bundling it.
 */
interface ChecklistReport {
    /** Null when the catalog cannot be read; false when the worker or that version is absent. */
    suspend fun isWorkerAvailable(pluginId: String, version: Int): Boolean?
}
