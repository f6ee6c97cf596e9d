/*
 * Shows a modal automation center with four tabs over the automation store, runtime and scheduler:
 * schedules, queue, run history and device control. A LaunchedEffect polls on the IO dispatcher
 * every five seconds. Each pass copies a snapshot of registrations and the device pause flag into
 * Compose state, plus run history from every project database, but only while the History tab is
 * open. Actions bump refreshToken, which restarts that loop for an immediate reload. A review
 * AlertDialog appears whenever pendingActivation holds a value; schedule cards pass that state to
 * previewAutomation, and the dialog's Confirm button calls toggleAutomation with ACTIVE.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.runtime.AutomationRuntime
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutPolicyCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * currentProjectId and currentWorkflowId decide which schedule cards get a policy lookup and an
 * action button, and which workflow the Queue tab treats as running. focusScheduleId only changes
 * the matching card's colour. The services default to Koin injection so callers normally pass only
 * the UI arguments.
 */
@Composable
fun AutomationCenterDialog(
    currentProjectId: String?,
    focusScheduleId: String? = null,
    currentWorkflowId: String?,
    isCurrentWorkflowRunning: Boolean,
    onRunCurrentWorkflow: () -> Unit,
    onDismiss: () -> Unit,
    deviceRepository: AutomationStore = koinInject(),
    runtime: AutomationRuntime = koinInject(),
    scheduleService: AutomationScheduler = koinInject(),
    projectDatabaseManager: ProjectDatabaseManager = koinInject(),
    projectRepository: ProjectRepository = koinInject(),
) {
    val scope = rememberCoroutineScope()
    // Replaced as a whole on each poll pass, so the Schedules and Queue tabs always render from
    // the same snapshot.
    var registrations by remember { mutableStateOf<List<DeviceAutomationRegistration>>(emptyList()) }
    // Stays empty unless the History tab is selected, because the loader skips history on other
    // tabs.
    var history by remember { mutableStateOf<List<AutomationCenterHistoryRow>>(emptyList()) }
    var devicePaused by remember { mutableStateOf(false) }
    // Holds the tab name itself; the strings must match the tabs list and the when branches below,
    // since a value matching no branch falls into the Control branch.
    var tab by remember { mutableStateOf("Schedules") }
    // Read at the top of the dialog; toggle and preview helpers receive it so they can report
    // failures here.
    val error = remember { mutableStateOf<String?>(null) }
    // Used only as a LaunchedEffect key: incrementing it cancels the running poll loop and starts
    // a fresh one, so data reloads at once instead of up to five seconds later.
    val refreshToken = remember { mutableStateOf(0) }
    // Non-null while an activation review is open; setting it back to null closes the AlertDialog.
    val pendingActivation = remember { mutableStateOf<AutomationCenterActivationReview?>(null) }
    // Confirms the reviewed per-item limits before an activation with a fan-out policy
    val confirmed = remember { mutableStateOf(false) }

    // Keyed on both the refresh token and the tab, so switching to History restarts the loop and
    // loads history right away. The loop only ends when a key changes or the dialog leaves
    // composition.
    LaunchedEffect(refreshToken.value, tab) {
        while (true) {
            val snapshot = withContext(Dispatchers.IO) {
                // A failure in projects or registrations yields an empty list, so the dialog shows
                // its empty messages instead of failing the effect.
                val loadedProjects = runCatching { projectRepository.getProjects() }.getOrElse { emptyList() }
                val loadedRegistrations = runCatching { deviceRepository.listRegistrations() }.getOrDefault(emptyList())
                // Scanning every workflow in every project is done only for the History tab; other
                // tabs get an empty list.
                val loadedHistory = if (tab == "History") {
                    loadedProjects.flatMap { project ->
                        val repository = projectDatabaseManager.getRepository(project.id) ?: return@flatMap emptyList()
                        // Projects without a repository add nothing. Each workflow's executions go
                        // through historyRow, and null results are dropped. Rows from all projects
                        // are merged, then sorted newest first by startedAt.
                        repository.getAllWorkflows().flatMap { workflow ->
                            repository.getRunHistoryForWorkflow(workflow.id).mapNotNull { execution ->
                                AutomationCenterPresentationBuilder.historyRow(execution)
                            }
                        }
                    }.sortedByDescending { it.startedAt }
                } else {
                    // Leaving history empty here means that returning to History briefly shows "No
                    // runs yet." until that pass finishes.
                    emptyList()
                }
                // On failure the device is shown as not paused, which enables the pause button.
                val loadedDevicePaused = runCatching { deviceRepository.isDevicePaused() }.getOrDefault(false)
                AutomationCenterSnapshot(loadedRegistrations, loadedHistory, loadedDevicePaused)
            }
            // Assigned after withContext returns, so state changes happen on the effect's own
            // context rather than on the IO dispatcher.
            registrations = snapshot.registrations
            history = snapshot.history
            devicePaused = snapshot.devicePaused
            // Five-second poll interval; a refreshToken change cancels this delay immediately.
            delay(5_000)
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        // Caps height at 720 dp so long lists scroll inside the Box rather than growing the
        // dialog.
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(max = 720.dp),
            shape = MaterialTheme.shapes.large,
            tonalElevation = 8.dp,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Order here fixes each tab's index in the TabRow.
                val tabs = listOf("Schedules", "Queue", "History", "Control")
                Text(
                    text = when (tab) {
                        "Schedules" -> "Scheduled operations"
                        "Queue" -> "Queue"
                        "History" -> "Run history"
                        else -> "Control"
                    },
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // The notice is shown for every runtime state other than ACTIVE and STARTING.
                if (runtime.state.collectAsState().value !in listOf(AutomationControlState.ACTIVE, AutomationControlState.STARTING)) {
                    Text(
                        text = "Runs on this computer while Tessel is running and the computer is awake.",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Stays visible until some helper clears it; nothing in this composable resets it.
                error.value?.let {
                    Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error)
                }

                // indexOf returns -1 for an unknown tab name; coercing to 0 keeps the indicator on
                // the first tab rather than passing a negative index.
                TabRow(
                    selectedTabIndex = tabs.indexOf(tab).coerceAtLeast(0),
                    modifier = Modifier.padding(vertical = 12.dp),
                ) {
                    tabs.forEach { entry ->
                        Tab(
                            selected = tab == entry,
                            onClick = { tab = entry },
                            text = { Text(entry) },
                        )
                    }
                }

                // weight(1f) gives the tab body the remaining height and scrolls it, keeping the
                // Close button below always in view.
                Box(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                ) {
                    when (tab) {
                        "Schedules" -> {
                            if (registrations.isEmpty()) {
                                Text("No saved schedule yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            } else {
                                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // Only workflow-scoped registrations in the open project get a
                                    // scheduler lookup for a fan-out policy. The others get null,
                                    // which hides both the fan-out label and the action button.
                                    registrations.forEach { registration ->
                                        val policyJson = if (registration.scope == AutomationScopeKind.WORKFLOW && registration.projectId == currentProjectId) {
                                            scheduleService.getWorkflowSchedule(currentProjectId, registration.workflowId)?.fanOutPolicyJson
                                        } else {
                                            null
                                        }
                                        // lastOutcome is passed as null, so any last-outcome line
                                        // depends on what the builder derives from the
                                        // registration.
                                        val presentation = AutomationCenterPresentationBuilder.schedule(
                                            registration = registration,
                                            nextDueAt = registration.nextDueAtEpochMillis,
                                            state = runtime.state.collectAsState().value,
                                            lastOutcome = null,
                                            fanOutPolicy = policyJson?.let { FanOutPolicyCodec.describeFanOutPolicy(it) },
                                        )
                                        // isPaused comes from retryReviewRequired, and the
                                        // safety-gate flag is true only while the runtime is in
                                        // SAFETY_GATE_PAUSED; together they pick which operation
                                        // the button offers.
                                        val operation = presentation.operation(
                                            isPaused = registration.retryReviewRequired,
                                            isDisabledBySafetyGate = runtime.state.collectAsState().value == AutomationControlState.SAFETY_GATE_PAUSED,
                                        )
                                        // The card whose automationId equals focusScheduleId uses
                                        // the secondary container colour; every other card uses
                                        // defaults.
                                        Card(
                                            modifier = Modifier.fillMaxWidth(),
                                            colors = if (focusScheduleId == registration.automationId) {
                                                CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                                            } else {
                                                CardDefaults.cardColors()
                                            },
                                        ) {
                                            Column(modifier = Modifier.padding(12.dp)) {
                                                Text(presentation.title, fontWeight = FontWeight.SemiBold)
                                                Text("Target: ${presentation.targetLabel}", modifier = Modifier.padding(top = 6.dp))
                                                // The timezone is appended after a comma only when
                                                // present, for example a schedule label "Daily at
                                                // 09:00" with timezone "UTC" renders "Daily at
                                                // 09:00, UTC".
                                                Text("${presentation.scheduleLabel}${presentation.timezoneLabel?.let { ", $it" } ?: ""}")
                                                // Both labels are lowercased to read as one sentence
                                                // after "Every".
                                                Text("Every ${presentation.catchUpLabel.lowercase()}; ${presentation.unavailableLabel.lowercase()}")
                                                Text("Status: ${formatLabel(presentation.status)}")
                                                presentation.nextRunLabel?.let { Text("Next planned run: $it") }
                                                presentation.lastOutcomeLabel?.let {
                                                    // A reason, when present, follows the outcome after
                                                    // an em dash.
                                                    Text("Last outcome: $it${presentation.lastOutcomeReason?.let { reason -> " — $reason" } ?: ""}")
                                                }
                                                Text(presentation.overlapLabel, modifier = Modifier.padding(top = 6.dp))
                                                Text(presentation.failureLabel)
                                                Text(presentation.pauseReason, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                                presentation.fanOutLabel?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                                                Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                                    // The action button appears only for the open
                                                    // workflow in the open project, and only when its
                                                    // schedule has a fan-out policy.
                                                    if (registration.scope == AutomationScopeKind.WORKFLOW &&
                                                        registration.projectId == currentProjectId &&
                                                        registration.workflowId == currentWorkflowId &&
                                                        policyJson != null
                                                    ) {
                                                        // refreshToken is bumped right after
                                                        // previewAutomation returns, restarting the poll
                                                        // loop.
                                                        TextButton(
                                                            onClick = {
                                                                previewAutomation(scope, error, projectDatabaseManager, scheduleService, pendingActivation, confirmed, registration)
                                                                refreshToken.value++
                                                            },
                                                            enabled = operation == AutomationOperationKind.ON || operation == AutomationOperationKind.RESUME,
                                                        ) {
                                                            // All four operations get a label, but the button is
                                                            // enabled only for ON and RESUME, so "Turn off" and
                                                            // "Pause" show disabled.
                                                            Text(
                                                                when (operation) {
                                                                    AutomationOperationKind.OFF -> "Turn off"
                                                                    AutomationOperationKind.PAUSE -> "Pause"
                                                                    AutomationOperationKind.RESUME -> "Resume"
                                                                    AutomationOperationKind.ON -> "Review and turn on"
                                                                },
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        HorizontalDivider()
                                    }
                                }
                            }
                        }

                        "Queue" -> {
                            // Null unless the open workflow is currently running, so the queue
                            // rows see no running workflow otherwise.
                            val runningWorkflow = currentWorkflowId?.takeIf { isCurrentWorkflowRunning }
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text("One run at a time on this computer.")
                                // Rows are rebuilt from the latest polled registrations on every
                                // recomposition.
                                AutomationCenterData.buildQueueRows(registrations, runningWorkflow).forEach { row ->
                                    Card(modifier = Modifier.fillMaxWidth()) {
                                        Column(modifier = Modifier.padding(12.dp)) {
                                            Text(row.targetLabel, fontWeight = FontWeight.SemiBold)
                                            Text(row.kind.name)
                                            Text(row.sequenceLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                            row.nextRunLabel?.let { Text("Planned: $it") }
                                            Text(row.blockerLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        }
                                    }
                                }
                                // Disabled with no open workflow, or while it is already running.
                                Button(
                                    onClick = onRunCurrentWorkflow,
                                    enabled = currentWorkflowId != null && !isCurrentWorkflowRunning,
                                ) { Text("Run the open workflow") }
                            }
                        }

                        "History" -> {
                            if (history.isEmpty()) {
                                Text("No runs yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            } else {
                                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    history.forEach { row ->
                                        Card(modifier = Modifier.fillMaxWidth()) {
                                            Column(modifier = Modifier.padding(12.dp)) {
                                                Text(formatLabel(row.status), fontWeight = FontWeight.SemiBold)
                                                Text(row.scheduleLabel)
                                                Text(row.targetLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                                Text("Started: ${row.startedLabel}")
                                                Text("Finished: ${row.finishedLabel}")
                                                // Reason codes are turned into text by
                                                // describeSkipReason before display.
                                                row.reason?.let { Text("Reason: ${AutomationCenterData.describeSkipReason(it)}") }
                                                Text(row.retryLabel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                                // The price line is omitted when the row has no
                                                // final price.
                                                row.finalPriceLabel?.let { Text("Final price: $it") }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        else -> {
                            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                                Text("Device paused: $devicePaused")
                                Text("Current state: ${describeState(runtime.state.collectAsState().value)}")
                                Button(
                                    onClick = {
                                        scope.launch {
                                            // Pausing records a fixed reason string; the I/O call
                                            // runs off the main thread, and the refresh follows
                                            // once it completes.
                                            withContext(Dispatchers.IO) { runtime.setDevicePaused(true, reason = "device_control_center_pause") }
                                            refreshToken.value++
                                        }
                                    },
                                    enabled = !devicePaused,
                                ) { Text("Pause this device") }
                                // Resume needs both a paused device and a runtime outside
                                // SAFETY_GATE_PAUSED. That state is read from runtime.state.value
                                // at composition time, not through collectAsState.
                                Button(
                                    onClick = {
                                        scope.launch {
                                            // Resume passes no reason, unlike pause.
                                            withContext(Dispatchers.IO) { runtime.setDevicePaused(false) }
                                            refreshToken.value++
                                        }
                                    },
                                    enabled = devicePaused &&
                                        runtime.state.value != AutomationControlState.SAFETY_GATE_PAUSED,
                                ) { Text("Resume this device") }
                            }
                        }
                    }
                }

                // Closes through the same callback as dismissing the dialog from outside.
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Close") }
            }
        }
    }

    // Drawn outside the Dialog, so the review AlertDialog opens over the automation center rather
    // than replacing it.
    pendingActivation.value?.let { review ->
        val fanOutConfirmed = review.preview.fanOutPolicyJson == null || confirmed.value
        // fanOutConfirmed is true when the preview carries no fan-out policy, or when the checkbox
        // is ticked. Confirm also needs an empty blocker list; for example, one blocker and a
        // ticked box still leave it disabled.
        AlertDialog(
            onDismissRequest = { pendingActivation.value = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingActivation.value = null
                        toggleAutomation(
                            scope,
                            error,
                            projectDatabaseManager,
                            scheduleService,
                            refreshToken,
                            review.registration,
                            AutomationControlState.ACTIVE,
                            review,
                        )
                    },
                    enabled = review.preview.blockers.isEmpty() && fanOutConfirmed,
                ) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { pendingActivation.value = null }) { Text("Cancel") } },
            title = { Text(if (review.registration.controlState == AutomationControlState.OFF) "Turn on Automation?" else "Resume Automation?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The title says "Turn on" only for an OFF registration; any other control
                    // state is presented as a resume.
                    Text("Runs on this computer while Tessel is running and the computer is awake.")
                    // Planned occurrences below are listed as the preview already localized them
                    // for this timezone.
                    Text("Timezone: ${review.preview.schedule.timezoneId}")
                    review.preview.occurrences.forEach { Text("• ${it.localized}") }
                    review.preview.blockers.forEach { Text("Cannot enable: $it", color = MaterialTheme.colorScheme.error) }
                    review.preview.warnings.forEach { Text("Warning: $it") }
                    // If the policy JSON fails to parse, no worker lines are listed, but the
                    // confirmation checkbox still appears and still gates Confirm.
                    review.preview.fanOutPolicyJson?.let { policyJson ->
                        val policy = runCatching { FanOutPolicyCodec.buildFanOutPolicy(policyJson) }.getOrNull()
                        policy?.workers?.forEach { worker ->
                            Text("Per-item worker ${worker.workerId}: up to ${worker.maxItems} items from ${worker.iteratedInputPortId}")
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The flag lives outside the review, so it keeps its value across
                            // recompositions of this AlertDialog.
                            Checkbox(checked = confirmed.value, onCheckedChange = { confirmed.value = it })
                            Text("Allow the reviewed per-item limits for unattended runs")
                        }
                    }
                }
            },
        )
    }
}
