/*
 * Renders one automation registration as a Compose row: workflow name, a project/state/health
 * summary, a next-run line, an optional run-now button and a control button. The caller owns all
 * shared state (message, count, plan, confirmation) and hands it in as MutableState, so the button
 * handlers write results back to the enclosing screen. The control button's action depends on the
 * registration's control state.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.database.ProjectDatabaseManager

import com.quameren.desktop.ui.screens.workflow.RunNowLabel
import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Callers pass their currently selected projectId and workflowId; this row compares them with the
 * registration to decide whether the run-now button appears.
 */
@Composable
internal fun AutomationRowContent(
    registration: DeviceAutomationRegistration,
    projectId: String?,
    workflowId: String?,
    onClick: () -> Unit,
    busy: Boolean,
    scope: CoroutineScope,
    manager: ProjectDatabaseManager,
    scheduler: AutomationScheduler,
    message: MutableState<String?>,
    count: MutableState<Int>,
    plan: MutableState<AutomationDialogTarget?>,
    confirmation: MutableState<Boolean>,
) {
    // Workflow details on the left; the open button (only for the selected
    // workflow) and the automation control button on the right.
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(registration.workflowName, style = MaterialTheme.typography.titleSmall)
            Text(
                "${registration.projectName} · ${describeState(registration.controlState)} · " +
                    formatLabel(registration.healthState),
            )
            // With a planned time, it is formatted in the definition's own timezone. Otherwise,
            // whether projectLocation exists as a directory on this machine picks between the two
            // fallback messages.
            val next = registration.nextPlannedAt?.let {
                "Next ${formatEpochMillis(it, registration.definition.timezoneId)}"
            } ?: if (File(registration.projectLocation).isDirectory) {
                "No future planned run"
            } else {
                "Waiting for this project on this computer"
            }
            Text(next, style = MaterialTheme.typography.bodySmall)
        }
        // The run-now button appears only when both ids equal the caller's selection, and it is
        // disabled while busy.
        if (registration.projectId == projectId && registration.workflowId == workflowId) {
            TextButton(
                onClick = onClick,
                enabled = !busy,
                content = { RunNowLabel(busy) },
            )
        }
        // An active registration pauses directly through toggleAutomation, with PAUSED as the
        // target state. Any other state besides those listed renders no control button.
        when (registration.controlState) {
            AutomationControlState.ACTIVE -> TextButton(
                onClick = {
                    toggleAutomation(scope, message, manager, scheduler, count, registration, AutomationControlState.PAUSED)
                },
            ) { Text("Pause") }
            // Paused and off go through previewAutomation, which also receives the plan and
            // confirmation states, rather than toggling immediately.
            AutomationControlState.PAUSED,
            AutomationControlState.OFF,
            -> TextButton(
                onClick = {
                    previewAutomation(scope, message, manager, scheduler, plan, confirmation, registration)
                },
            ) { ToggleButtonLabel(this, registration) }
            else -> Unit
        }
    }
}
