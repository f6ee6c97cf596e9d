/*
 * Computes the set of pending checklist item keys for a produceState block. For the current
 * project, dashboard validity is checked on the IO dispatcher. That result is combined with the
 * checklist and the workflows of the open builder tabs, then written to the scope's value.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State

import com.quameren.desktop.domain.projectpackage.ProjectPackageImportChecklist
import com.quameren.desktop.domain.projectpackage.collectPendingItemKeys
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.ui.screens.builder.BuilderUiState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChecklistStateProducer(
    private val checklist: ProjectPackageImportChecklist,
    private val builderState: State<BuilderUiState>,
    private val settingsRepository: SettingsRepository
) {
    suspend fun produceChecklistState(scope: ProduceStateScope<Set<String>>) {
        val project = builderState.value.currentProject
        // Without a current project the id set is empty and no dashboard store is opened.
        val validDashboardIds = if (project == null) {
            emptySet()
        } else {
            withContext(Dispatchers.IO) {
                ValidDashboardIdCollector(checklist, project, settingsRepository)
                    .collectValidIds(scope = this)
            }
        }
        // builderState is read again after the suspension, so the workflows reflect the state at
        // this moment.
        scope.value = collectPendingItemKeys(
            checklist = checklist,
            workflows = builderState.value.workflowTabs.values.map { it.workflow },
            dashboardIds = validDashboardIds
        )
    }
}
