/*
 * Builds an activation review for one device registration. It opens the registration's project
 * database, looks up the registered schedule, and asks the scheduler for a snapshot computed as if
 * the schedule were ACTIVE. Any exception, including a missing schedule, comes back as a failed
 * Result instead of being thrown.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.database.ProjectDatabaseManager
import java.io.File

internal suspend fun runWithScope(
    manager: ProjectDatabaseManager,
    registration: DeviceAutomationRegistration,
    scheduler: AutomationScheduler,
): Result<AutomationCenterActivationReview> = runCatching {
    // The lease is closed by use once the review is built or the lookup throws.
    manager.acquireExisting(
        registration.projectId,
        File(registration.projectLocation),
    ).use { lease ->
        val schedule = AutomationScheduleStore(lease).findScheduleById(registration.scheduleId)
            ?: error("The schedule is no longer available in its project.")
        AutomationCenterActivationReview(
            registration = registration,
            preview = scheduler.computeSnapshot(
                lease = lease,
                workflowId = schedule.workflowId,
                definition = schedule.definition,
                state = AutomationControlState.ACTIVE,
            ),
        )
    }
}
