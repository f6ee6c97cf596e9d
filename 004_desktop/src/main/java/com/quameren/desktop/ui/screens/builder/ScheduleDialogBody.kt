/*
 * Renders the body of a dialog that edits, previews, saves and controls a recurring automation
 * schedule for one workflow, and lists that schedule's recent planned runs. All editable values
 * and status flags live in MutableState and SnapshotStateList holders that the caller passes in.
 * The Compose UI reads these holders directly, and the top-level helpers called from the button
 * handlers receive the same holders. Editing any schedule field hands the preview, confirmation
 * and error states to clearSchedulePreview. The primary button then acts on whether a preview
 * exists: without one it runs ScheduleStateLauncher, and with one it saves the schedule as ACTIVE.
 * While loading, or after a load failure, a status line and retry controls replace the editor.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.OnceScheduleRule
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.persistence.OccurrenceState
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.itemization.FanOutPolicyCodec
import com.quameren.desktop.automation.AutomationScheduler
import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.automation.AutomationOccurrenceText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Holds no state of its own. Every constructor value is a state holder shared with the caller,
 * except workflow, scope, manager, project, scheduler, the two callbacks and isRunning. The same
 * holders are passed on to the load, save and action helpers, so anything they write shows up here
 * on the next recomposition.
 */
internal class ScheduleDialogBody(
    private val rules: SnapshotStateList<ScheduleRule>,
    private val workflow: Workflow,
    private val scheduleState: MutableState<StoredAutomationSchedule?>,
    private val loadingState: MutableState<Boolean>,
    private val loadFailedState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val manager: ProjectDatabaseManager,
    private val project: Project,
    private val onClose: () -> Unit,
    private val runsState: MutableState<List<StoredAutomationOccurrence>>,
    private val versionState: MutableState<Long?>,
    private val nameState: MutableState<String>,
    private val timeZoneState: MutableState<String>,
    private val runOnceState: MutableState<Boolean>,
    private val overlapState: MutableState<ScheduleOverlapPolicy>,
    private val notificationState: MutableState<ScheduleNotificationPolicy>,
    private val previewState: MutableState<AutomationSchedulePreview?>,
    private val confirmState: MutableState<Boolean>,
    private val onRunNow: () -> Unit,
    private val isRunning: Boolean,
    private val scheduler: AutomationScheduler,
    private val busyState: MutableState<Boolean>,
    private val historyVisibleState: MutableState<Boolean>,
) {
    /**
     * Reads each state holder during composition, so a change made by a click handler or a
     * coroutine redraws the affected part. The body picks one of three layouts by checking
     * loadingState first and loadFailedState second.
     */
    @Composable
    fun Content() {
                // Vertical scrolling keeps every control reachable when many rule editors, preview
                // lines or activity entries make the content taller than the dialog.
                Column(
                    modifier = Modifier
                        .padding(22.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1 gives the title column all the width left after the state
                        // label, which keeps its natural width on the right.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Automate " + workflow.name,
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            Text(
                                text = "Runs on this computer while Quillo is running and the computer is awake.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The control-state label appears only once a schedule has been stored; a
                        // new, unsaved schedule shows no label.
                        scheduleState.value?.let { schedule ->
                            Text(
                                text = describeState(schedule.controlState),
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                    }
                    // Loading takes precedence over a failure flag: if both are true, only the
                    // loading line shows.
                    if (loadingState.value) {
                        Text("Loading Automation…")
                    } else if (loadFailedState.value) {
                        // Falls back to a generic message when errorState holds no text.
                        Text(
                            text = errorState.value ?: "Could not load Automation.",
                            color = MaterialTheme.colorScheme.error,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Retry passes loadAutomationSchedule the same holders the editor
                            // reads, including the rules list and each field's state. This handler
                            // sets no flag of its own before the call.
                            Button(
                                onClick = {
                                    loadAutomationSchedule(
                                        scope,
                                        loadingState,
                                        loadFailedState,
                                        manager,
                                        project,
                                        workflow,
                                        rules,
                                        errorState,
                                        scheduleState,
                                        runsState,
                                        versionState,
                                        nameState,
                                        timeZoneState,
                                        runOnceState,
                                        overlapState,
                                        notificationState,
                                    )
                                },
                            ) {
                                Text("Retry")
                            }
                            // Close stays enabled here, unlike Cancel in the editor, which is
                            // disabled while busyState is true.
                            TextButton(onClick = onClose) {
                                Text("Close")
                            }
                        }
                    } else {
                        // Name edits write straight into nameState and then reset the preview
                        // through clearSchedulePreview, as every schedule edit below does.
                        OutlinedTextField(
                            value = nameState.value,
                            onValueChange = { value ->
                                nameState.value = value
                                clearSchedulePreview(previewState, confirmState, errorState)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Name") },
                            singleLine = true,
                        )
                        Text(
                            text = "When should it run?",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The editors are rebuilt from the current list on each composition, and
                        // each callback captures the index the rule had when it was drawn. The
                        // second argument is true only while more than one rule exists; for a
                        // single rule it is false.
                        rules.forEachIndexed { index, rule ->
                            ScheduleRuleEditor(
                                rule,
                                rules.size > 1,
                                { updated ->
                                    // A one-time rule replaces every other rule.
                                    if (updated is OnceScheduleRule) {
                                        // Clearing before adding leaves exactly one rule. For
                                        // example, three daily rules plus an edit that turns one
                                        // into a once rule become a list of one once rule.
                                        rules.clear()
                                        rules.add(updated)
                                    } else {
                                        // Any other rule type replaces only the entry at its own
                                        // index and leaves the other rules untouched.
                                        rules[index] = updated
                                    }
                                    // Runs after either branch, so the list change and the preview
                                    // reset happen in the same click.
                                    clearSchedulePreview(previewState, confirmState, errorState)
                                },
                                {
                                    // Removes by the captured index; on the next composition the
                                    // list is shorter and the following editors move up one
                                    // position.
                                    rules.removeAt(index)
                                    clearSchedulePreview(previewState, confirmState, errorState)
                                },
                            )
                        }
                        // Adding is offered only while no once rule exists and the list holds
                        // fewer than 32 entries. With 31 rules the button shows; after the 32nd
                        // rule is added it disappears.
                        if (rules.none { it is OnceScheduleRule } && rules.size < 32) {
                            // Each new rule is a daily rule at 09:00 with a fresh random UUID
                            // string as its id, so every added rule gets its own id.
                            TextButton(
                                onClick = {
                                    rules.add(DailyScheduleRule(UUID.randomUUID().toString(), "09:00"))
                                    clearSchedulePreview(previewState, confirmState, errorState)
                                },
                            ) {
                                Text("Add time")
                            }
                        }
                        // The time zone is kept as free text. Nothing in this body checks it; the
                        // supporting text only shows the expected form.
                        OutlinedTextField(
                            value = timeZoneState.value,
                            onValueChange = { value ->
                                timeZoneState.value = value
                                clearSchedulePreview(previewState, confirmState, errorState)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Time zone") },
                            supportingText = { Text("IANA time zone ID, for example Europe/Berlin") },
                            singleLine = true,
                        )
                        // Toggling the run-once-on-return option also resets the preview, like the
                        // other schedule settings passed to the save and preview helpers.
                        ScheduleToggleRow(
                            runOnceState.value,
                            { checked ->
                                runOnceState.value = checked
                                clearSchedulePreview(previewState, confirmState, errorState)
                            },
                            "Run once when Quillo returns",
                            "Combines missed times up to 24 hours old into one run.",
                        )
                        Text(
                            text = "If the previous run is still going",
                            style = MaterialTheme.typography.titleSmall,
                        )
                        // The two option rows act as a radio pair. Each row is selected when
                        // overlapState equals its policy, and clicking it sets that policy; any
                        // other policy value would leave both rows unselected.
                        ScheduleOptionRow(
                            overlapState.value == ScheduleOverlapPolicy.QUEUE_ONE_LATEST,
                            "Queue the latest",
                            {
                                // Writing the policy before clearing the preview means the next
                                // preview is built from the newly chosen overlap setting.
                                overlapState.value = ScheduleOverlapPolicy.QUEUE_ONE_LATEST
                                clearSchedulePreview(previewState, confirmState, errorState)
                            },
                        )
                        ScheduleOptionRow(
                            overlapState.value == ScheduleOverlapPolicy.SKIP_NEW,
                            "Skip new planned runs",
                            {
                                overlapState.value = ScheduleOverlapPolicy.SKIP_NEW
                                clearSchedulePreview(previewState, confirmState, errorState)
                            },
                        )
                        // notifyEnabled is true when any one of the four flags is set. For
                        // example, failure on and the other three off still shows the switch as
                        // on.
                        val notifications = notificationState.value
                        val notifyEnabled = notifications.notifyOnFailure ||
                            notifications.notifyOnPartialSuccess ||
                            notifications.notifyOnBlocked ||
                            notifications.notifyOnMissed
                        // The switch writes all four flags at once, so a mixed policy becomes
                        // uniform on the first toggle. Starting from failure-only, a toggle
                        // passing false gives four false flags, and one passing true gives four
                        // true flags.
                        ScheduleToggleRow(
                            notifyEnabled,
                            { enabled ->
                                notificationState.value = ScheduleNotificationPolicy(enabled, enabled, enabled, enabled)
                                clearSchedulePreview(previewState, confirmState, errorState)
                            },
                            "Notify me about failures and attention",
                            notificationState.value.run {
                                // Mixed flags mean the policy was configured per notification type.
                                if (setOf(notifyOnFailure, notifyOnPartialSuccess, notifyOnBlocked, notifyOnMissed).size > 1) {
                                    "Some notification types were configured separately. Leave unchanged to preserve them."
                                } else {
                                    "Successful scheduled runs stay quiet."
                                }
                            },
                        )
                        // The preview section appears only after a preview has been produced, and
                        // stays until something sets previewState back to null.
                        previewState.value?.let { preview ->
                            HorizontalDivider()
                            Text("Next runs", style = MaterialTheme.typography.titleMedium)
                            // Each upcoming occurrence shows its localized text, plus a suffix
                            // when adjustedForDst is set for that occurrence.
                            preview.nextOccurrences.forEach { occurrence ->
                                Text(
                                    "• ${occurrence.localized}" +
                                        if (occurrence.adjustedForDst) " · daylight-saving adjustment" else "",
                                )
                            }
                            // These are the same hard blockers that canSave checks: any entry here
                            // keeps the primary button disabled while this preview stands.
                            preview.hardBlockers.forEach { message ->
                                Text(
                                    text = "Cannot enable: $message",
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                            // Warnings are only displayed; canSave does not look at them.
                            preview.warnings.forEach { message ->
                                Text("Warning: $message")
                            }
                            // A non-null fan-out policy adds the per-item worker list and a
                            // confirmation switch. canSave requires that switch to be on before
                            // the schedule can be enabled.
                            if (preview.unattendedFanOutPolicyJson != null) {
                                // Decoding is wrapped in runCatching, so a policy that fails to
                                // decode shows no worker lines. The confirmation switch below
                                // still appears and still gates saving.
                                runCatching { FanOutPolicyCodec.decodePolicy(preview.unattendedFanOutPolicyJson) }
                                    .getOrNull()
                                    ?.workers
                                    ?.forEach { worker ->
                                        Text(
                                            text = "Per-item worker ${worker.workerId}: up to ${worker.maxItems} items from ${worker.iteratedInputPortId}",
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                // Unlike the other switches, this one only sets confirmState and
                                // leaves the preview in place; approving the limits changes no
                                // schedule field.
                                ScheduleToggleRow(
                                    confirmState.value,
                                    { checked -> confirmState.value = checked },
                                    "Allow the shown per-item limits for unattended runs",
                                    "Changing an iterated port or its Max items value will require review again.",
                                )
                            }
                        }
                        // Shows whatever text errorState holds; the retry, save and action helpers
                        // all receive this holder.
                        errorState.value?.let { message ->
                            Text(
                                text = message,
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Run now is disabled while busyState is set or while isRunning is
                            // true. isRunning is a plain value fixed at construction, not a state
                            // holder.
                            OutlinedButton(
                                onClick = onRunNow,
                                enabled = !busyState.value && !isRunning,
                            ) {
                                Text("Run now")
                            }
                            // The stored control state decides which control buttons appear.
                            // ACTIVE offers Pause and Turn off, PAUSED offers Resume, and any
                            // other state or no stored schedule offers neither.
                            if (scheduleState.value?.controlState == AutomationControlState.ACTIVE) {
                                // Pause saves the current editor values through
                                // saveAutomationSchedule with PAUSED as the target state. It
                                // passes no preview argument, unlike the enable path below.
                                OutlinedButton(
                                    onClick = {
                                        saveAutomationSchedule(
                                            manager,
                                            project,
                                            scheduler,
                                            workflow,
                                            scheduleState,
                                            nameState,
                                            rules,
                                            timeZoneState,
                                            runOnceState,
                                            overlapState,
                                            notificationState,
                                            previewState,
                                            versionState,
                                            scope,
                                            loadingState,
                                            loadFailedState,
                                            errorState,
                                            runsState,
                                            busyState,
                                            AutomationControlState.PAUSED,
                                        )
                                    },
                                    enabled = !busyState.value,
                                ) {
                                    Text("Pause")
                                }
                                // Turn off makes the same save call with OFF. It matches Save as
                                // off below, but appears only while the stored schedule is ACTIVE.
                                OutlinedButton(
                                    onClick = {
                                        saveAutomationSchedule(
                                            manager,
                                            project,
                                            scheduler,
                                            workflow,
                                            scheduleState,
                                            nameState,
                                            rules,
                                            timeZoneState,
                                            runOnceState,
                                            overlapState,
                                            notificationState,
                                            previewState,
                                            versionState,
                                            scope,
                                            loadingState,
                                            loadFailedState,
                                            errorState,
                                            runsState,
                                            busyState,
                                            AutomationControlState.OFF,
                                        )
                                    },
                                    enabled = !busyState.value,
                                ) {
                                    Text("Turn off")
                                }
                            } else if (scheduleState.value?.controlState == AutomationControlState.PAUSED) {
                                // Resume calls no save helper here. It runs ScheduleStateLauncher
                                // inside runAutomationAction, the same block the primary button
                                // runs when no preview exists.
                                OutlinedButton(
                                    onClick = {
                                        runAutomationAction(
                                            scope,
                                            busyState,
                                            errorState,
                                            previewState,
                                            versionState,
                                            loadingState,
                                            loadFailedState,
                                            manager,
                                            project,
                                            workflow,
                                            rules,
                                            scheduleState,
                                            runsState,
                                            nameState,
                                            timeZoneState,
                                            runOnceState,
                                            overlapState,
                                            notificationState,
                                        ) {
                                            // invoke takes no argument here, unlike the loader in
                                            // the Delete block, which receives the action block's
                                            // coroutine scope.
                                            ScheduleStateLauncher(
                                                manager,
                                                project,
                                                scheduler,
                                                workflow,
                                                rules,
                                                timeZoneState,
                                                runOnceState,
                                                overlapState,
                                                notificationState,
                                                previewState,
                                            ).invoke()
                                        }
                                    },
                                    enabled = !busyState.value,
                                ) {
                                    Text("Resume")
                                }
                            }
                            // A stored schedule can be deleted; the dialog then reloads with none.
                            scheduleState.value?.let { schedule ->
                                OutlinedButton(
                                    onClick = {
                                        runAutomationAction(
                                            scope, busyState, errorState, previewState, versionState, loadingState,
                                            loadFailedState, manager, project, workflow, rules, scheduleState, runsState,
                                            nameState, timeZoneState, runOnceState, overlapState, notificationState,
                                        ) {
                                            // RunWorkflowLambda runs on the IO dispatcher with the
                                            // schedule captured when the button was drawn.
                                            // ScheduleStateLoader starts only after it returns,
                                            // back on the action block's own context.
                                            withContext(Dispatchers.IO) { RunWorkflowLambda(manager, project, scheduler, schedule).invoke(this) }
                                            // The loader gets false as its sixth argument and the
                                            // same editor and status holders that Retry passes to
                                            // loadAutomationSchedule.
                                            ScheduleStateLoader(
                                                loadingState, loadFailedState, manager, project, workflow, false, rules, errorState,
                                                scheduleState, runsState, versionState, nameState, timeZoneState, runOnceState,
                                                overlapState, notificationState,
                                            ).invoke(this)
                                        }
                                    },
                                    enabled = !busyState.value,
                                ) {
                                    Text("Delete")
                                }
                            }
                            // The weighted spacer pushes Cancel, Save as off and the primary
                            // button to the right end of the row.
                            Spacer(Modifier.weight(1f))
                            // Cancel is disabled while busyState is set, so this button cannot
                            // close the dialog while an action is in progress.
                            TextButton(onClick = onClose, enabled = !busyState.value) {
                                Text("Cancel")
                            }
                            // Save as off is offered in the editor for new and stored schedules
                            // alike. It saves with OFF and passes no preview, so it does not
                            // depend on canSave.
                            TextButton(
                                onClick = {
                                    saveAutomationSchedule(
                                        manager,
                                        project,
                                        scheduler,
                                        workflow,
                                        scheduleState,
                                        nameState,
                                        rules,
                                        timeZoneState,
                                        runOnceState,
                                        overlapState,
                                        notificationState,
                                        previewState,
                                        versionState,
                                        scope,
                                        loadingState,
                                        loadFailedState,
                                        errorState,
                                        runsState,
                                        busyState,
                                        AutomationControlState.OFF,
                                    )
                                },
                                enabled = !busyState.value,
                            ) {
                                Text("Save as off")
                            }
                            // Enabling needs a preview without errors and, for fan-out limits, explicit approval.
                            val canSave = !busyState.value && (
                                previewState.value == null || (
                                    previewState.value?.hardBlockers?.isEmpty() == true &&
                                        (previewState.value?.unattendedFanOutPolicyJson == null || confirmState.value)
                                    )
                                )
                            // Worked cases for canSave, all with busyState false. No preview gives
                            // true. A preview with one hard blocker gives false. A preview with no
                            // blockers but a fan-out policy gives false until confirmState is
                            // true. A preview with no blockers and no policy gives true.
                            Button(
                                onClick = {
                                    val preview = previewState.value
                                    if (preview == null) {
                                        // With no preview, a click only runs ScheduleStateLauncher
                                        // through runAutomationAction; the label reads Preview in
                                        // this case.
                                        runAutomationAction(
                                            scope,
                                            busyState,
                                            errorState,
                                            previewState,
                                            versionState,
                                            loadingState,
                                            loadFailedState,
                                            manager,
                                            project,
                                            workflow,
                                            rules,
                                            scheduleState,
                                            runsState,
                                            nameState,
                                            timeZoneState,
                                            runOnceState,
                                            overlapState,
                                            notificationState,
                                        ) {
                                            ScheduleStateLauncher(
                                                manager,
                                                project,
                                                scheduler,
                                                workflow,
                                                rules,
                                                timeZoneState,
                                                runOnceState,
                                                overlapState,
                                                notificationState,
                                                previewState,
                                            ).invoke()
                                        }
                                    } else {
                                        // With a preview, the click saves as ACTIVE and passes the
                                        // preview value read at click time. This is the only save
                                        // call in this body that includes a preview.
                                        saveAutomationSchedule(
                                            manager,
                                            project,
                                            scheduler,
                                            workflow,
                                            scheduleState,
                                            nameState,
                                            rules,
                                            timeZoneState,
                                            runOnceState,
                                            overlapState,
                                            notificationState,
                                            previewState,
                                            versionState,
                                            scope,
                                            loadingState,
                                            loadFailedState,
                                            errorState,
                                            runsState,
                                            busyState,
                                            AutomationControlState.ACTIVE,
                                            preview,
                                        )
                                    }
                                },
                                enabled = canSave,
                            ) {
                                // The label follows the same checks as the click handler: Preview
                                // when there is no preview, Enable with a preview but no stored
                                // schedule, and Save and enable when both exist.
                                Text(
                                    if (previewState.value == null) {
                                        "Preview"
                                    } else if (scheduleState.value == null) {
                                        "Enable"
                                    } else {
                                        "Save and enable"
                                    },
                                )
                            }
                        }
                        // Recent activity appears only for a stored schedule, so a new schedule
                        // shows no history section.
                        scheduleState.value?.let {
                            HorizontalDivider()
                            Text("Recent scheduled activity", style = MaterialTheme.typography.titleMedium)
                            // An empty runs list shows a placeholder line instead of an empty
                            // section.
                            if (runsState.value.isEmpty()) {
                                Text("No planned runs yet.")
                            }
                            // Each entry's time is formatted with the current text of the time
                            // zone field, which can differ from the stored zone while an edit is
                            // unsaved.
                            runsState.value.forEach { occurrence ->
                                Text(
                                    formatLabel(occurrence.status.name) + " · " +
                                        formatEpochMillis(occurrence.plannedAt, timeZoneState.value),
                                )
                                // Only blocked and failed entries get the extra status message
                                // line from AutomationOccurrenceText.
                                if (occurrence.status == OccurrenceState.BLOCKED || occurrence.status == OccurrenceState.FAILED) {
                                    Text(
                                        text = AutomationOccurrenceText.statusMessage(occurrence),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // Show history only sets historyVisibleState to true; this body never
                            // reads that flag itself.
                            TextButton(
                                onClick = { historyVisibleState.value = true },
                                enabled = !busyState.value,
                            ) {
                                Text("Show history")
                            }
                        }
                    }
                }
    }
}
