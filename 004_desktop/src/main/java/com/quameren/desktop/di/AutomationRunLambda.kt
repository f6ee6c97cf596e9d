/*
 * Asks the scheduler to delete an automation in the current session's project, recording the actor
 * as external MCP, and holds a database lease only for that call.
 */
package com.quameren.desktop.di

import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository

private class AutomationRunLambda(
    private val projectRepository: ProjectRepository,
    private val databaseManager: ProjectDatabaseManager,
    private val scheduler: AutomationScheduler,
) {
    suspend fun runWithLease(automationId: String, reason: String?) {
        // With no resolved project the call returns without deleting anything.
        val project = SessionHolder.resolveProject(projectRepository) ?: return
        // The use block closes the lease even if the delete throws.
        databaseManager.acquire(project).use { lease ->
            scheduler.deleteAutomation(
                lease = lease,
                automationId = automationId,
                actorType = ActorType.EXTERNAL_MCP,
                reason = reason,
            )
        }
    }
}
