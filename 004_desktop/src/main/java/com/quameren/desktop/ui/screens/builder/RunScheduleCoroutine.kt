/*
 * Applies a target control state to a registered schedule. It reopens the project database,
 * reloads the schedule, and sends an upsert command through the scheduler with an optional preview
 * acknowledgement. A review from the load step, when given, supplies the fan-out policy and the
 * acknowledgement; otherwise the stored policy is used and no acknowledgement is sent. Nothing is
 * caught here, so a missing schedule or failed call reaches the caller.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.SchedulePreviewAcknowledgement
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.AutomationScheduleMutation
import com.quameren.desktop.automation.persistence.AutomationScheduleStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.database.ProjectDatabaseManager
import java.io.File
import java.util.UUID

/**
 * The lease from acquireExisting is closed by use after enableWithPreview returns or throws.
 */
internal suspend fun runWithScope(
    manager: ProjectDatabaseManager,
    registration: DeviceAutomationRegistration,
    scheduler: AutomationScheduler,
    state: AutomationControlState,
    review: AutomationCenterActivationReview?,
): AutomationScheduleMutation = manager.acquireExisting(
    registration.projectId,
    File(registration.projectLocation),
).use { lease ->
    val schedule = AutomationScheduleStore(lease).findScheduleById(registration.scheduleId)
        ?: error("The schedule is no longer available in its project.")
    // The command pins expectedRevision to the revision just read and gets a fresh random
    // operationId on every call. The acknowledgement is marked confirmed and copies the digest,
    // basis time and both expected revisions from the reviewed preview.
    scheduler.enableWithPreview(
        lease = lease,
        projectName = registration.projectName,
        request = UpsertAutomationScheduleCommand(
            workflowId = schedule.workflowId,
            scheduleId = schedule.id,
            scheduleName = schedule.name,
            definition = schedule.definition,
            targetState = state,
            expectedRevision = schedule.revision,
            operationId = UUID.randomUUID().toString(),
            actorType = ActorType.USER,
            actorClient = "automation-center",
            unattendedFanOutPolicyJson = review?.preview?.unattendedFanOutPolicyJson
                ?: schedule.unattendedFanOutPolicyJson,
        ),
        preview = review?.preview?.let { preview ->
            SchedulePreviewAcknowledgement(
                confirmPreview = true,
                previewDigest = preview.previewDigest,
                previewBasisAt = preview.previewBasisAt,
                expectedScheduleRevision = preview.expectedScheduleRevision,
                expectedWorkflowRevision = preview.workflowRevision,
            )
        },
    )
}
