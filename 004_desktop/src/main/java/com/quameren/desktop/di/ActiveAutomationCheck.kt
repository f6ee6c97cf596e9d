package com.quameren.desktop.di

import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository

/**
 * Returns `true` if the automation schedule for the given workflow in the
 * current project is active. Returns `false` when no project is attached or no
 * schedule exists.
 */
internal class ActiveAutomationCheck(
    private val projectRepository: ProjectRepository,
    private val databaseManager: ProjectDatabaseManager,
) {
    suspend fun isAutomationActive(builderOrCollectionId: String): Boolean {
        // Without an attached project no lookup is made, so the result is false.
        val project = SessionHolder.resolveProject(projectRepository) ?: return false
        // use closes the lease even if the lookup throws; a missing schedule compares unequal to
        // ACTIVE.
        return databaseManager.acquire(project).use { lease ->
            AutomationScheduleStore(lease)
                .findScheduleByWorkflow(builderOrCollectionId)
                ?.controlState == AutomationControlState.ACTIVE
        }
    }
}
