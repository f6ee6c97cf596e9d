package com.quameren.desktop.ui.screens.builder

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.quameren.desktop.automation.model.ScheduleNotificationPolicy
import com.quameren.desktop.automation.model.ScheduleOverlapPolicy
import com.quameren.desktop.automation.model.ScheduleRule
import com.quameren.desktop.automation.model.ScheduleRulesDocument
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition

/**
 * Builds the schedule definition from the dialog's editor state, read at call time: the rule
 * list, the timezone text and the catch-up ("run once when the app returns") toggle, plus the
 * overlap and notification policies. The catch-up age keeps the definition's default.
 */
internal fun buildDefinition(
    rules: SnapshotStateList<ScheduleRule>,
    cronExpressionState: MutableState<String>,
    enabledState: MutableState<Boolean>,
    overlapPolicyState: MutableState<ScheduleOverlapPolicy>,
    notificationPolicyState: MutableState<ScheduleNotificationPolicy>,
): WorkflowScheduleDefinition = WorkflowScheduleDefinition(
    timezoneId = cronExpressionState.value,
    rules = ScheduleRulesDocument(rules = rules.toList()),
    catchUpEnabled = enabledState.value,
    overlapPolicy = overlapPolicyState.value,
    notificationPolicy = notificationPolicyState.value,
)
