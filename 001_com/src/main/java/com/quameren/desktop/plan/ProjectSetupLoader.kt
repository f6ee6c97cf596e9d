package com.quameren.desktop.plan

import com.quameren.desktop.agentcontrol.ActiveProjectResolver
import com.quameren.desktop.dashboard.DashboardActions
import com.quameren.desktop.dashboard.DashboardFolders
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.preferences.ProjectRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

// Computes the live project progress. Everything here is read fresh — nothing is cached.
//
// Both reads are tolerant: any failure while reading dashboards or automations
// simply contributes an empty list.
class ProjectSetupLoader(
    private val selection: ProjectRepository,
    private val databaseManager: ProjectDatabaseManager,
) {
    /**
     * Runs on the IO dispatcher because both reads block on files and the database.
     */
    suspend fun loadProgress(): ProjectSetupProgress = withContext(Dispatchers.IO) {
        // With no active project both lists are empty.
        val project = ActiveProjectResolver.resolve(selection) ?: return@withContext ProjectSetupProgress()
        // A live published manifest in the project folder counts as an active dashboard.
        val folder = File(project.folderPath)
        // One failure while listing or checking dashboards empties the whole dashboard list.
        val activeDashboards = runCatching {
            DashboardActions(folder).listDashboards().filter { dashboard ->
                File(DashboardFolders.folderFor(folder, dashboard.id), "build/active-manifest.json").isFile
            }.map { it.title }
        }.getOrDefault(emptyList())

        val activeAutomations = runCatching {
            // The lease is closed after the read; a missing database or failed query leaves the
            // list empty.
            databaseManager.acquireExisting(project).use { lease ->
                lease.database.schemaQueries.selectAutomationSchedules().executeAsList()
                    .filter { it.controlState == "ACTIVE" }
                    .map { it.name }
            }
        }.getOrDefault(emptyList())

        ProjectSetupProgress(activeDashboards = activeDashboards, activeAutomations = activeAutomations)
    }
}
