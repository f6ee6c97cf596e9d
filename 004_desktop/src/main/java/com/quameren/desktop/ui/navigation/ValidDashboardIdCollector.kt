/*
 * Filters a checklist's dashboards down to the ids whose store for the given project reports an
 * active manifest. Each dashboard gets its own DashboardStore built from the project id, folder
 * and settings. The result is a set, so duplicate ids collapse.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import com.quameren.desktop.domain.repository.SettingsRepository

import java.io.File

import kotlinx.coroutines.CoroutineScope

class ValidDashboardIdCollector(
    private val checklist: ProjectPackageImportChecklist,
    private val project: Project,
    private val settingsRepository: SettingsRepository
) {
    suspend fun collectValidIds(scope: CoroutineScope): Set<String> {
        // A dashboard counts as valid when it has an active revision; any failure counts as invalid.
        return checklist.dashboards.mapNotNull {
            // An exception for one dashboard drops only that id, and the remaining dashboards are
            // still checked.
            scope.runCatching {
                DashboardStore(
                    databaseId = project.id,
                    projectRoot = File(project.folderPath),
                    settings = settingsRepository,
                    dashboardId = it.id
                ).activeManifest() != null
            }.getOrDefault(false)
                .takeIf { valid -> valid }
                ?.let { _ -> it.id }
        }.toSet()
    }
}
