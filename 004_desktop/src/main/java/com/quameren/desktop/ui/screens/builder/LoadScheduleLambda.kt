/*
 * Reads a workflow's stored automation schedule and a first page of its occurrences within one
 * project database lease, and wraps both in a Result so failures come back as a value.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class LoadScheduleLambda(
    private val manager: ProjectDatabaseManager,
    private val project: Project,
    private val workflow: Workflow,
) : suspend (CoroutineScope) -> Result<Pair<StoredAutomationSchedule?, List<StoredAutomationOccurrence>>> {
    override suspend fun invoke(scope: CoroutineScope): Result<Pair<StoredAutomationSchedule?, List<StoredAutomationOccurrence>>> = runCatching {
        manager.acquireExisting(project.id, File(project.folderPath)).use { lease->
            val scheduleStore=AutomationScheduleStore(lease)
            val stored=scheduleStore.findScheduleByWorkflow(workflowId=workflow.id)
            // With no schedule, let yields null and orEmpty gives an empty list; otherwise
            // Long.MAX_VALUE sets no upper bound on planned time and at most 10 occurrences are
            // read.
            val runs=stored?.let { scheduleStore.listOccurrencesPage(scheduleId=it.id, beforePlannedAt=Long.MAX_VALUE, limit=10) }.orEmpty()
            stored to runs
        }
    }
}
