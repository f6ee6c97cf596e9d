/*
 * Adapts a marketplace catalog client to three domain ports: worker file lookup, worker
 * availability and project version resolution. Each factory wraps the client in its own new
 * CatalogIndexCache, so the three adapters never share one cache instance. Every adapter loads the
 * catalog index first and returns null when none is available. It then finds the matching entry
 * and lets CatalogEntryResolver pick the version.
 */
package com.quameren.desktop.di

import com.quameren.desktop.data.marketplace.CatalogEntryResolver
import com.quameren.desktop.data.marketplace.CatalogFileRef
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.domain.projectpackage.ChecklistReport
import com.quameren.desktop.domain.projectpackage.ImportConfig
import com.quameren.desktop.domain.projectpackage.ProjectPackageCopier

// Creates port adapter implementations backed by marketplace services.

fun createWorkerFileSource(client: CatalogCache): ImportConfig =
    WorkerFileResolver(CatalogIndexCache(client))

fun createWorkerAvailability(client: CatalogCache): ChecklistReport =
    WorkerAvailabilityChecker(CatalogIndexCache(client))

fun createProjectVersionPort(client: CatalogCache): ProjectPackageCopier =
    ProjectVersionResolver(CatalogIndexCache(client))

private class WorkerFileResolver(private val indexCache: CatalogIndexCache) : ImportConfig {
    override suspend fun resolveWorkerFile(pluginId: String, version: Int): CatalogFileRef? {
        val index = indexCache.loadCatalogIndex() ?: return null
        // Plugin ids match exactly and case-sensitively. If several entries share an id, find
        // returns the first one.
        val entry = index.workers?.find { it.pluginId == pluginId } ?: return null
        return CatalogEntryResolver.resolveWorkerFile(entry, version)
    }
}

private class WorkerAvailabilityChecker(private val indexCache: CatalogIndexCache) : ChecklistReport {
    override suspend fun isWorkerAvailable(pluginId: String, version: Int): Boolean? {
        val index = indexCache.loadCatalogIndex() ?: return null
        // An unknown worker counts as unavailable rather than unknown
        val entry = index.workers.find { it.pluginId == pluginId }
        // The result has three states: null means there is no index, false means the id is unknown
        // or no file exists for the version, and true means a file resolved.
        return entry?.let { CatalogEntryResolver.resolveWorkerFile(it, version) } != null
    }
}

private class ProjectVersionResolver(private val indexCache: CatalogIndexCache) : ProjectPackageCopier {
    override suspend fun resolveProjectVersion(templateId: String, versionId: String): Int? {
        val index = indexCache.loadCatalogIndex() ?: return null
        // Template ids match ignoring case, unlike plugin ids. For example, "Demo" finds an entry
        // whose id is "demo".
        val project = index.projects?.find { it.projectTemplateId.equals(templateId, ignoreCase = true) }
            ?: return null
        // Only the numeric version of the resolved entry is returned. An unmatched versionId
        // yields null.
        return CatalogEntryResolver.resolveProjectVersion(project, versionId)?.version
    }
}
