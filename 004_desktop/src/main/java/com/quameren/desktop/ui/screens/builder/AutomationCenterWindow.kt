package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.runtime.AutomationRuntime
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutPolicyCodec
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/**
 * The Automation Center: every schedule registered on this computer with its state and next
 * run, pause or start of all automatic runs, per-schedule pause and reviewed resume, Run now for
 * the open workflow, and the recent occurrence history of all projects. The data is reloaded
 * every 5 seconds and after each action.
 */
@Composable
fun AutomationCenterDialog(
    currentProjectId: String?,
    focusScheduleId: String? = null,
    currentWorkflowId: String?,
    isCurrentWorkflowRunning: Boolean,
    onRunCurrentWorkflow: () -> Unit,
    onDismiss: () -> Unit,
    initialTab: String = "Schedules",
    deviceRepository: AutomationStore = koinInject(),
    runtime: AutomationRuntime = koinInject(),
    scheduleService: AutomationScheduler = koinInject(),
    projectDatabaseManager: ProjectDatabaseManager = koinInject(),
    projectRepository: ProjectRepository = koinInject(),
) {
    val scope = rememberCoroutineScope()
    val tab = remember { mutableStateOf(initialTab) }
    val snapshot = remember { mutableStateOf(AutomationCenterSnapshot(emptyList(), emptyList(), false)) }
    val error = remember { mutableStateOf<String?>(null) }
    val refreshToken = remember { mutableStateOf(0) }
    val pendingActivation = remember { mutableStateOf<AutomationDialogTarget?>(null) }
    // Confirms the reviewed per-item limits before an activation with a fan-out policy.
    val confirmed = remember { mutableStateOf(false) }

    LaunchedEffect(refreshToken.value, tab.value) {
        val loader = AutomationHistoryLoader(deviceRepository, projectRepository, projectDatabaseManager, tab)
        while (true) {
            try {
                snapshot.value = withContext(Dispatchers.IO) { loader.load() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: "Could not load Automation."
            }
            delay(5_000)
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.widthIn(max = 820.dp).heightIn(max = 760.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 8.dp,
        ) {
            AutomationCenterContent(
                store = deviceRepository,
                runtime = runtime,
                onClose = onDismiss,
                paused = snapshot.value.devicePaused,
                rows = snapshot.value.registrations,
                history = snapshot.value.history,
                selectedTab = tab.value,
                onSelectedTab = { tab.value = it },
                loadFailed = error,
                selectedScheduleId = focusScheduleId,
                activeProjectId = currentProjectId,
                selectedWorkflowId = currentWorkflowId,
                dialog = pendingActivation,
                onOpenWorkflow = onRunCurrentWorkflow,
                reloadCounter = refreshToken,
                busy = confirmed,
                allowed = isCurrentWorkflowRunning,
                scope = scope,
                manager = projectDatabaseManager,
                scheduler = scheduleService,
            )
        }
    }

    pendingActivation.value?.let { review ->
        val policyJson = review.preview.unattendedFanOutPolicyJson
        val fanOutConfirmed = policyJson == null || confirmed.value
        AlertDialog(
            onDismissRequest = { pendingActivation.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingActivation.value = null
                        toggleAutomation(
                            scope, error, projectDatabaseManager, scheduleService, refreshToken,
                            review.registration, AutomationControlState.ACTIVE, review,
                        )
                    },
                    enabled = review.preview.hardBlockers.isEmpty() && fanOutConfirmed,
                ) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { pendingActivation.value = null }) { Text("Cancel") } },
            title = {
                Text(if (review.registration.controlState == AutomationControlState.OFF) "Turn on Automation?" else "Resume Automation?")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Timezone: ${review.preview.normalizedDefinition.timezoneId}")
                    review.preview.nextOccurrences.forEach { Text("• ${it.localized}") }
                    review.preview.hardBlockers.forEach { Text("Cannot enable: $it", color = MaterialTheme.colorScheme.error) }
                    review.preview.warnings.forEach { Text("Warning: $it") }
                    if (policyJson != null) {
                        runCatching { FanOutPolicyCodec.decodePolicy(policyJson) }.getOrNull()?.workers?.forEach { worker ->
                            Text("Per-item worker ${worker.workerId}: up to ${worker.maxItems} items from ${worker.iteratedInputPortId}")
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = confirmed.value, onCheckedChange = { confirmed.value = it })
                            Text("Allow the reviewed per-item limits for unattended runs")
                        }
                    }
                }
            },
        )
    }
}
