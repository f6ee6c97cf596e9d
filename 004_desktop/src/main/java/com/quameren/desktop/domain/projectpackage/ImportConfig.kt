package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.CatalogFileRef

/**
 * Where a project package import finds the file of a worker version it has to download: the
 * Marketplace catalog entry of [pluginId] at [version], or null when the catalog cannot be read or
 * has no such version.
 */
interface ImportConfig {
    suspend fun resolveWorkerFile(pluginId: String, version: Int): CatalogFileRef?
}
