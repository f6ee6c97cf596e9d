package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Drops the shown preview and its acknowledgement, so the next enable needs a fresh preview. */
internal fun clearSchedulePreview(
    previewState: MutableState<AutomationSchedulePreview?>,
    confirmState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    previewState.value = null
    confirmState.value = false
    errorState.value = null
}

/** (Re)loads the stored schedule of the workflow into the dialog's fields. */
internal fun loadAutomationSchedule(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    loadFailedState: MutableState<Boolean>,
    manager: ProjectDatabaseManager,
    project: Project,
    workflow: Workflow,
    rules: SnapshotStateList<ScheduleRule>,
    errorState: MutableState<String?>,
    scheduleState: MutableState<StoredAutomationSchedule?>,
    runsState: MutableState<List<StoredAutomationOccurrence>>,
    versionState: MutableState<Long?>,
    nameState: MutableState<String>,
    timeZoneState: MutableState<String>,
    runOnceState: MutableState<Boolean>,
    overlapState: MutableState<ScheduleOverlapPolicy>,
    notificationState: MutableState<ScheduleNotificationPolicy>,
) {
    scope.launch {
        ScheduleStateLoader(
            loadingState, loadFailedState, manager, project, workflow, false, rules, errorState, scheduleState,
            runsState, versionState, nameState, timeZoneState, runOnceState, overlapState, notificationState,
        ).invoke(this)
    }
}

/**
 * Runs one dialog action while marking the dialog busy. A failure shows its message, drops the
 * preview it was based on and reloads the stored schedule, keeping the message.
 */
internal fun runAutomationAction(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    previewState: MutableState<AutomationSchedulePreview?>,
    versionState: MutableState<Long?>,
    loadingState: MutableState<Boolean>,
    loadFailedState: MutableState<Boolean>,
    manager: ProjectDatabaseManager,
    project: Project,
    workflow: Workflow,
    rules: SnapshotStateList<ScheduleRule>,
    scheduleState: MutableState<StoredAutomationSchedule?>,
    runsState: MutableState<List<StoredAutomationOccurrence>>,
    nameState: MutableState<String>,
    timeZoneState: MutableState<String>,
    runOnceState: MutableState<Boolean>,
    overlapState: MutableState<ScheduleOverlapPolicy>,
    notificationState: MutableState<ScheduleNotificationPolicy>,
    action: suspend CoroutineScope.() -> Unit,
) {
    scope.launch {
        busyState.value = true
        errorState.value = null
        try {
            action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            previewState.value = null
            errorState.value = e.message ?: "Could not update Automation."
            ScheduleStateLoader(
                loadingState, loadFailedState, manager, project, workflow, true, rules, errorState, scheduleState,
                runsState, versionState, nameState, timeZoneState, runOnceState, overlapState, notificationState,
            ).invoke(this)
        } finally {
            busyState.value = false
        }
    }
}

/**
 * Saves the dialog's fields with the given control state (acknowledging [preview] when one was
 * shown), then reloads the stored schedule and its recent occurrences.
 */
internal fun saveAutomationSchedule(
    manager: ProjectDatabaseManager,
    project: Project,
    scheduler: AutomationScheduler,
    workflow: Workflow,
    scheduleState: MutableState<StoredAutomationSchedule?>,
    nameState: MutableState<String>,
    rules: SnapshotStateList<ScheduleRule>,
    timeZoneState: MutableState<String>,
    runOnceState: MutableState<Boolean>,
    overlapState: MutableState<ScheduleOverlapPolicy>,
    notificationState: MutableState<ScheduleNotificationPolicy>,
    previewState: MutableState<AutomationSchedulePreview?>,
    versionState: MutableState<Long?>,
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    loadFailedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    runsState: MutableState<List<StoredAutomationOccurrence>>,
    busyState: MutableState<Boolean>,
    targetState: AutomationControlState,
    preview: AutomationSchedulePreview? = null,
) {
    runAutomationAction(
        scope, busyState, errorState, previewState, versionState, loadingState, loadFailedState, manager, project,
        workflow, rules, scheduleState, runsState, nameState, timeZoneState, runOnceState, overlapState,
        notificationState,
    ) {
        withContext(Dispatchers.IO) {
            ScheduleSaveLambda(
                manager, project, scheduler, workflow, targetState, preview, scheduleState, nameState, rules,
                timeZoneState, runOnceState, overlapState, notificationState,
            ).invoke(this)
        }
        previewState.value = null
        ScheduleStateLoader(
            loadingState, loadFailedState, manager, project, workflow, false, rules, errorState, scheduleState,
            runsState, versionState, nameState, timeZoneState, runOnceState, overlapState, notificationState,
        ).invoke(this)
    }
}
