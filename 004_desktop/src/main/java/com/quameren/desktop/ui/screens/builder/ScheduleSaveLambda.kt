/*
 * Turns the builder's editable schedule state into one upsert request and submits it through the
 * scheduler. ScheduleSaveLambda is itself a suspending function taking a CoroutineScope, so
 * callers can hold it as a value and invoke it when saving. Every Compose state is read at call
 * time rather than at construction, so edits made after the object is created are included. The
 * persisted schedule state supplies the id and revision that tie the request to a stored schedule.
 * The optional preview supplies the acknowledgement and the fan-out policy.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.SchedulePreviewAcknowledgement
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.persistence.ActorType
import com.quameren.desktop.automation.persistence.AutomationScheduleMutation
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.automation.persistence.UpsertAutomationScheduleCommand
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

// Saves the edited schedule, acknowledging the preview when one was shown.
internal class ScheduleSaveLambda(
    private val manager: ProjectDatabaseManager,
    private val project: Project,
    private val scheduler: AutomationScheduler,
    private val workflow: Workflow,
    private val controlState: AutomationControlState,
    private val preview: AutomationSchedulePreview?,
    private val persistedScheduleState: MutableState<StoredAutomationSchedule?>,
    private val descriptionState: MutableState<String>,
    private val rules: SnapshotStateList<ScheduleRule>,
    private val cronExpressionState: MutableState<String>,
    private val enabledState: MutableState<Boolean>,
    private val overlapPolicyState: MutableState<ScheduleOverlapPolicy>,
    private val notificationPolicyState: MutableState<ScheduleNotificationPolicy>,
) : suspend (CoroutineScope) -> AutomationScheduleMutation {
    /**
     * The project database lease is acquired for the project folder, and use closes it once
     * enableWithPreview returns or throws. When no schedule is persisted yet, scheduleId is null
     * and expectedRevision falls back to 0. With a stored schedule at revision 5, the request
     * carries that schedule's id and 5. Each call generates a fresh random operationId, so two
     * saves of identical edits still send different ids. The fan-out policy JSON comes from the
     * preview first. It falls back to the stored schedule's value only when there is no preview or
     * the preview's value is null.
     */
    override suspend fun invoke(coroutineScope: CoroutineScope): AutomationScheduleMutation =
        manager.acquireExisting(project.id, File(project.folderPath)).use { lease ->
            scheduler.enableWithPreview(
                lease = lease,
                projectName = project.name,
                request = UpsertAutomationScheduleCommand(
                    workflowId = workflow.id,
                    scheduleId = persistedScheduleState.value?.id,
                    scheduleName = descriptionState.value,
                    definition = buildDefinition(
                        rules = rules,
                        cronExpressionState = cronExpressionState,
                        enabledState = enabledState,
                        overlapPolicyState = overlapPolicyState,
                        notificationPolicyState = notificationPolicyState,
                    ),
                    targetState = controlState,
                    expectedRevision = persistedScheduleState.value?.revision ?: 0L,
                    operationId = UUID.randomUUID().toString(),
                    actorType = ActorType.USER,
                    actorClient = "desktop-ui",
                    unattendedFanOutPolicyJson =
                        preview?.unattendedFanOutPolicyJson
                            ?: persistedScheduleState.value?.unattendedFanOutPolicyJson,
                ),
                preview = preview?.let {
                    // This is built only when a preview exists, and confirmPreview is always
                    // true. Digest, basis time and both revisions are copied unchanged from the
                    // preview, so the acknowledgement matches what was shown.
                    SchedulePreviewAcknowledgement(
                        confirmPreview = true,
                        previewDigest = it.previewDigest,
                        previewBasisAt = it.previewBasisAt,
                        expectedScheduleRevision = it.expectedScheduleRevision,
                        expectedWorkflowRevision = it.workflowRevision,
                    )
                },
            )
        }
}
