/*
 * Renders the Automation Center panel: a header with a device-wide Pause/Start toggle and Close, a
 * two-tab switcher, any load error, and a scrollable body listing either schedules or run history.
 * All data comes in as parameters, and the panel keeps no state of its own except the scroll
 * position. Tab selection is hoisted, so clicking a tab only calls onSelectedTab and the view
 * changes once the caller passes back a new selectedTab. The MutableState holders are read here
 * and handed unchanged to toggleDevicePause and AutomationRowContent, so those calls and this
 * panel share the same error, reload, dialog and busy state.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.automation.AutomationOccurrenceText
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration
import com.quameren.desktop.automation.runtime.AutomationRuntime
import com.quameren.desktop.database.ProjectDatabaseManager
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun AutomationCenterContent(
    store: AutomationStore,
    runtime: AutomationRuntime,
    onClose: () -> Unit,
    paused: Boolean,
    rows: List<DeviceAutomationRegistration>,
    history: List<AutomationCenterHistoryRow>,
    selectedTab: String,
    onSelectedTab: (String) -> Unit,
    loadFailed: MutableState<String?>,
    selectedScheduleId: String?,
    activeProjectId: String?,
    selectedWorkflowId: String?,
    dialog: MutableState<AutomationDialogTarget?>,
    onOpenWorkflow: () -> Unit,
    reloadCounter: MutableState<Int>,
    busy: MutableState<Boolean>,
    allowed: Boolean,
    scope: CoroutineScope,
    manager: ProjectDatabaseManager,
    scheduler: AutomationScheduler,
) {
    Column(
        Modifier.padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Automation Center", style = MaterialTheme.typography.headlineSmall)
                // While paused, no count is shown. Otherwise only rows whose controlState is
                // ACTIVE are counted, so 5 registrations with 3 ACTIVE read "3 automations on this
                // computer."
                val enabledText =
                    if (paused) {
                        "Automatic starts are paused on this computer."
                    } else {
                        "${rows.count { it.controlState == AutomationControlState.ACTIVE }} automations on this computer."
                    }
                Text(enabledText, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Passes the current paused value, a callback that asks the runtime to reconcile, and
            // the reload counter to toggleDevicePause. The button label below is chosen from the
            // same paused value.
            OutlinedButton(
                onClick = { toggleDevicePause(store, paused, { runtime.requestReconcile() }, reloadCounter) },
            ) {
                Text(if (paused) "Start" else "Pause")
            }
            TextButton(onClick = onClose) { Text("Close") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current tab is drawn as a filled Button and the other as outlined. Clicking the
            // tab that is already selected still calls onSelectedTab.
            listOf("Schedules", "History").forEach { tab ->
                if (selectedTab == tab) {
                    Button(onClick = { onSelectedTab(tab) }) {
                        Text(tab)
                    }
                } else {
                    OutlinedButton(onClick = { onSelectedTab(tab) }) {
                        Text(tab)
                    }
                }
            }
        }
        // The error appears on both tabs whenever loadFailed holds text. Because the same holder
        // goes to each row, text written there by a row shows up here.
        loadFailed.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        HorizontalDivider()
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only the exact string "Schedules" selects this branch, and any other selectedTab
            // value shows History.
            if (selectedTab == "Schedules") {
                if (rows.isEmpty()) {
                    Text("No workflow schedules yet. Open a workflow and choose Automate.")
                }
                // The boolean keys sort false before true, so the selected schedule comes first,
                // then rows with healthState "ATTENTION", then the rest by ascending
                // nextPlannedAt, with null sorted last through Long.MAX_VALUE. For example, A(not
                // selected, OK, 500), B(not selected, ATTENTION, null) and C(selected, OK, 900)
                // are ordered C, B, A.
                rows
                    .sortedWith(
                        compareBy<DeviceAutomationRegistration>(
                            { it.scheduleId != selectedScheduleId },
                            { it.healthState != "ATTENTION" },
                            { it.nextPlannedAt ?: Long.MAX_VALUE },
                        ),
                    ).forEach { row ->
                        Surface(
                            shape = MaterialTheme.shapes.medium,
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            border =
                                if (row.scheduleId ==
                                    selectedScheduleId
                                                                    ) {
                                    // Only the row whose scheduleId equals selectedScheduleId gets
                                    // the 2dp primary border. Every other row passes null and has
                                    // no border.
                                    BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
                                } else {
                                    null
                                },
                        ) {
                            // Each row receives the project and workflow selection, the permission
                            // flag, the scope and services, and the shared state holders.
                            AutomationRowContent(
                                row,
                                activeProjectId,
                                selectedWorkflowId,
                                onOpenWorkflow,
                                allowed,
                                scope,
                                manager,
                                scheduler,
                                loadFailed,
                                reloadCounter,
                                dialog,
                                busy,
                            )
                        }
                    }
            } else {
                if (history.isEmpty()) {
                    Text("No Automation run activity yet.")
                }
                // History entries are shown in the order given, since nothing sorts them here, and
                // each one is followed by a divider.
                history.forEach { item ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            Text(item.workflowName, style = MaterialTheme.typography.labelLarge)
                            // The status enum's name is passed through formatLabel rather than
                            // printed raw.
                            Text("${item.projectName} · ${formatLabel(item.occurrence.status.name)}")
                            Text(AutomationOccurrenceText.statusMessage(item.occurrence), style = MaterialTheme.typography.bodySmall)
                        }
                        // The planned time is formatted in the entry's own timezoneId, so entries
                        // from different timezones each show their local time.
                        Text(formatEpochMillis(item.occurrence.plannedAt, item.timezoneId), style = MaterialTheme.typography.bodySmall)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
