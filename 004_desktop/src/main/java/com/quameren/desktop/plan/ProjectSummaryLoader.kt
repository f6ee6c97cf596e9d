/*
 * Builds a PlanDetails summary for the session's current project: titles of dashboards that have
 * an active build manifest, and names of automation schedules whose controlState is "ACTIVE". The
 * dashboard and schedule lookups run one after the other in separate runCatching blocks, so a
 * failure in one still lets the other fill its list. The loader keeps no state, and each call
 * resolves the project again.
 */
package com.quameren.desktop.plan

import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.dashboard.DashboardDescriptor
import com.quameren.desktop.dashboard.DashboardCatalogStore
import com.quameren.desktop.dashboard.dashboardDir
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProjectSummaryLoader(
    private val projectRepository: ProjectRepository,
    private val databaseManager: ProjectDatabaseManager,
) {
    /**
     * Collects the titles of the built dashboards and the names of the active automation
     * schedules of the current project on [Dispatchers.IO]. Failures yield empty lists.
     */
    suspend fun loadSummary(): PlanDetails =
        withContext(Dispatchers.IO) {
            // With no resolvable project, nothing else is read and PlanDetails() comes back with
            // its defaults.
            val project = SessionHolder.resolveProject(projectRepository)
                ?: return@withContext PlanDetails()

            val dashboards = runCatching {
                // The catalog is rooted at the project folder, and the manifest check below uses
                // the same folder.
                val dashboardStore = DashboardCatalogStore(File(project.folderPath))
                dashboardStore.listDashboards()
                    // only dashboards that have an active build manifest
                    .filter { manifest ->
                        File(
                            File(project.folderPath).dashboardDir(manifest.id),
                            "build/active-manifest.json",
                        ).isFile
                    }
                    .map(DashboardDescriptor::title)
            }.getOrDefault(emptyList())

            val schedules = runCatching {
                // use closes the lease even when the query throws, and runCatching then turns the
                // error into an empty list.
                databaseManager.acquireExisting(project).use { lease ->
                    lease.database.schemaQueries.selectAutomationSchedules()
                        .executeAsList()
                        .filter { it.controlState == "ACTIVE" }
                        .map { it.name }
                }
            }.getOrDefault(emptyList())

            PlanDetails(dashboards = dashboards, schedules = schedules)
        }
}
