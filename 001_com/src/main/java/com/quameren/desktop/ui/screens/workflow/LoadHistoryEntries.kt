/*
 * Builds the history screen state from two sources. Saved entries and the status label always come
 * from the run store. Per-project run rows are read from each project's database, and only when
 * the History tab is current.
 */
package com.quameren.desktop.ui.screens.workflow

import androidx.compose.runtime.MutableState
import com.quameren.desktop.automation.persistence.ActiveRunStore
import com.quameren.desktop.automation.persistence.PersistenceQuery
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.preferences.ProjectRepository
import kotlinx.coroutines.flow.first
import java.io.File

// On the History tab, collects the 100 newest runs across all projects; projects whose
// database cannot be opened contribute nothing.
suspend fun loadHistoryEntries(
    store: ActiveRunStore,
    repository: ProjectRepository,
    tab: MutableState<String>,
    manager: ProjectDatabaseManager,
): HistoryScreenState {
    val saved = store.savedEntries()
    val project = if (currentTab(tab) == "History") {
        // first() takes a single snapshot of the project list, so projects added after this call
        // are not included.
        repository.observeProjects().first().flatMap { item ->
            runCatching {
                // use closes each database after it is read. Any exception while opening or
                // querying discards that project's entire contribution, including records already
                // read.
                manager.acquireExisting(item.id, File(item.folderPath)).use { db ->
                    val query = PersistenceQuery(db)
                    query.records().flatMap { record ->
                        query.runs(record.id, Long.MAX_VALUE, 50).map {
                            /**
                             * Each row carries the project name, record start and schedule
                             * timezone with the run, so rows from different projects can be merged
                             * and sorted by run start.
                             */
                            ProjectRunEntry(item.name, record.startedAt, record.schedule.timezoneId, it)
                        }
                    }
                }
            }.getOrDefault(emptyList())
        }.sortedByDescending { it.run.startMillis }.take(100)
    } else {
        // On other tabs no database is opened, so project rows come back empty.
        emptyList()
    }
    return HistoryScreenState(saved, project, store.statusLabel())
}
