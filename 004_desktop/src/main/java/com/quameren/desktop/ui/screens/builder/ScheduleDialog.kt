package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import org.koin.compose.koinInject
import java.time.ZoneId

/**
 * The "Automate" dialog of one workflow: holds the editor state that [ScheduleDialogBody] reads
 * and writes, loads the stored schedule when opened, and opens the Automation Center on its
 * History tab for "Show history".
 */
@Composable
fun ScheduleDialog(
    project: Project,
    workflow: Workflow,
    isRunning: Boolean,
    onRunNow: () -> Unit,
    onClose: () -> Unit,
    manager: ProjectDatabaseManager = koinInject(),
    scheduler: AutomationScheduler = koinInject(),
) {
    val scope = rememberCoroutineScope()
    val rules = remember(workflow.id) { mutableStateListOf<ScheduleRule>() }
    val scheduleState = remember(workflow.id) { mutableStateOf<StoredAutomationSchedule?>(null) }
    val loadingState = remember(workflow.id) { mutableStateOf(true) }
    val loadFailedState = remember(workflow.id) { mutableStateOf(false) }
    val errorState = remember(workflow.id) { mutableStateOf<String?>(null) }
    val runsState = remember(workflow.id) { mutableStateOf<List<StoredAutomationOccurrence>>(emptyList()) }
    val versionState = remember(workflow.id) { mutableStateOf<Long?>(null) }
    val nameState = remember(workflow.id) { mutableStateOf(workflow.name) }
    val timeZoneState = remember(workflow.id) { mutableStateOf(ZoneId.systemDefault().id) }
    val runOnceState = remember(workflow.id) { mutableStateOf(false) }
    val overlapState = remember(workflow.id) { mutableStateOf(ScheduleOverlapPolicy.QUEUE_ONE_LATEST) }
    val notificationState = remember(workflow.id) { mutableStateOf(ScheduleNotificationPolicy()) }
    val previewState = remember(workflow.id) { mutableStateOf<AutomationSchedulePreview?>(null) }
    val confirmState = remember(workflow.id) { mutableStateOf(false) }
    val busyState = remember(workflow.id) { mutableStateOf(false) }
    val historyVisibleState = remember(workflow.id) { mutableStateOf(false) }

    LaunchedEffect(project.id, workflow.id) {
        ScheduleStateLoader(
            loadingState, loadFailedState, manager, project, workflow, false, rules, errorState, scheduleState,
            runsState, versionState, nameState, timeZoneState, runOnceState, overlapState, notificationState,
        ).invoke(this)
    }

    val body = ScheduleDialogBody(
        rules, workflow, scheduleState, loadingState, loadFailedState, errorState, scope, manager, project, onClose,
        runsState, versionState, nameState, timeZoneState, runOnceState, overlapState, notificationState,
        previewState, confirmState, onRunNow, isRunning, scheduler, busyState, historyVisibleState,
    )
    // Closing from outside is ignored while a save or preview is in progress, like Cancel.
    Dialog(
        onDismissRequest = { if (!busyState.value) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 760.dp).heightIn(max = 820.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 8.dp,
        ) {
            body.Content()
        }
    }

    if (historyVisibleState.value) {
        AutomationCenterDialog(
            currentProjectId = project.id,
            focusScheduleId = scheduleState.value?.id,
            currentWorkflowId = workflow.id,
            isCurrentWorkflowRunning = isRunning,
            onRunCurrentWorkflow = onRunNow,
            onDismiss = { historyVisibleState.value = false },
            initialTab = "History",
        )
    }
}
