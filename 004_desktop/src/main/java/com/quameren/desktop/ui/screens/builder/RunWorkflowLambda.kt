/*
 * Deletes a stored automation schedule by building a delete command and passing it to the
 * scheduler within a project database lease, returning the scheduler's mutation result; exceptions
 * are not caught here and reach the caller.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.AutomationScheduleMutation
import com.quameren.desktop.automation.persistence.DeleteAutomationScheduleCommand
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class RunWorkflowLambda(
    private val manager: ProjectDatabaseManager,
    private val project: Project,
    private val scheduler: AutomationScheduler,
    private val schedule: StoredAutomationSchedule,
) : suspend (CoroutineScope) -> AutomationScheduleMutation {
    override suspend fun invoke(scope: CoroutineScope): AutomationScheduleMutation=manager.acquireExisting(project.id, File(project.folderPath)).use { lease->
        scheduler.saveRecord(lease=lease, command=DeleteAutomationScheduleCommand(
            scheduleId=schedule.id,
            expectedRevision=schedule.revision,
            operationId=UUID.randomUUID().toString(),
            actorType = ActorType.USER,
            actorClient = "desktop-ui",
        ))
    }
}
