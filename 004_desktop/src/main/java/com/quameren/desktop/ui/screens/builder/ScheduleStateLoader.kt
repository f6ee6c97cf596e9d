/*
 * Loads a workflow's automation schedule and copies the result into Compose state for the schedule
 * editor. A call sets the loading flag, clears the error flag, and then, on success, stores the
 * schedule and its occurrences. Only when the revision differs from the last one seen does it
 * refill the editable fields. On failure it sets the error flag and a message, and loading is
 * switched off after either outcome.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quameren.desktop.automation.model.DailyScheduleRule
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ScheduleStateLoader(
    private val loading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val manager: ProjectDatabaseManager,
    private val project: Project,
    private val workflow: Workflow,
    private val keepExisting: Boolean,
    private val rules: SnapshotStateList<ScheduleRule>,
    private val text: MutableState<String?>,
    private val scheduleState: MutableState<StoredAutomationSchedule?>,
    private val runsState: MutableState<List<StoredAutomationOccurrence>>,
    private val versionState: MutableState<Long?>,
    private val nameState: MutableState<String>,
    private val timezoneState: MutableState<String>,
    private val catchUpState: MutableState<Boolean>,
    private val overlapState: MutableState<ScheduleOverlapPolicy>,
    private val notificationState: MutableState<ScheduleNotificationPolicy>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        hasError.value = false
        // The database work runs on Dispatchers.IO; the state writes below run on the caller's
        // context once withContext returns.
        withContext(Dispatchers.IO) {
            LoadScheduleLambda(manager = manager, project = project, workflow = workflow).invoke(scope = this)
        }.onSuccess { (schedule, runs) ->
            if (!keepExisting) text.value = null
            scheduleState.value = schedule
            runsState.value = runs
            // Comparing revisions keeps user edits: if versionState is 3 and the loaded schedule
            // is still revision 3, the schedule and runs refresh, but the name, timezone, policies
            // and rules stay as typed. Two nulls also count as equal, so nothing in this block
            // runs.
            if (versionState.value != schedule?.revision) {
                versionState.value = schedule?.revision
                if (schedule != null) {
                    nameState.value = schedule.name
                    timezoneState.value = schedule.definition.timezoneId
                    catchUpState.value = schedule.definition.catchUpEnabled
                    overlapState.value = schedule.definition.overlapPolicy
                    notificationState.value = schedule.definition.notificationPolicy
                    // Clearing and refilling the same list, rather than replacing it, keeps the
                    // instance other code holds.
                    rules.clear()
                    rules.addAll(schedule.definition.rules.rules)
                }
                // No stored schedule yet: start with a daily rule
                if (schedule == null && rules.isEmpty()) {
                    rules.add(
                        DailyScheduleRule(
                            id = UUID.randomUUID().toString(),
                            localTime = "09:00",
                        ),
                    )
                }
            }
        }.onFailure { throwable ->
            hasError.value = true
            // A throwable without a message falls back to this fixed text.
            text.value = throwable.message ?: "Could not load Automation."
        }.also { loading.value = false }
    }
}
