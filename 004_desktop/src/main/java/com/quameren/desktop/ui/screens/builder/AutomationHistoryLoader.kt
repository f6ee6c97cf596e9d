/*
 * Assembles an automation-center snapshot from device registrations, the device pause flag and,
 * only when the shared schedule state is "History", a list of past occurrences. History is
 * gathered project by project: each project's database is opened, every schedule's occurrences are
 * turned into rows, and the combined list is sorted with AutomationHistoryComparator and cut to
 * its first 100 entries. Both load and the per-project read suspend or block on storage, so they
 * belong off the UI thread.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.MutableState
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.repository.ProjectRepository
import kotlinx.coroutines.flow.first
import java.io.File

internal class AutomationHistoryLoader(
    private val store: AutomationStore,
    private val repository: ProjectRepository,
    private val manager: ProjectDatabaseManager,
    private val scheduleState: MutableState<String>,
) {
    suspend fun load(): AutomationCenterSnapshot {
        val registrations = store.listRegistrations()
        val history = if (scheduleState.value == "History") {
            // first() takes only the project list current at call time, so projects added later
            // appear only on the next load; the 100-row limit applies after rows from all projects
            // are merged and sorted.
            repository.observeProjects().first().flatMap { project ->
                loadProjectRows(project)
            }.sortedWith(AutomationHistoryComparator()).take(100)
        } else {
            emptyList()
        }
        return AutomationCenterSnapshot(
            registrations = registrations,
            history = history,
            devicePaused = store.isDevicePaused(),
        )
    }

    // A project whose database cannot be opened or read contributes no rows.
    private fun loadProjectRows(project: Project): List<AutomationCenterHistoryRow> {
        return runCatching {
            // use closes the lease even when reading throws, and the exception then lands in
            // runCatching, which turns it into an empty list.
            manager.acquireExisting(project.id, File(project.folderPath)).use { lease ->
                val schedules = AutomationScheduleStore(lease)
                // Each occurrence becomes one row tagged with the project name, the schedule's
                // workflow name and the schedule's timezone id.
                schedules.listAllSchedules().flatMap { schedule ->
                    schedules.listOccurrencesPage(schedule.id, Long.MAX_VALUE, 50).map { occurrence ->
                        AutomationCenterHistoryRow(
                            projectName = project.name,
                            workflowName = schedule.workflowName,
                            timezoneId = schedule.definition.timezoneId,
                            occurrence = occurrence,
                        )
                    }
                }
            }
        }.getOrDefault(emptyList())
    }
}
