/*
 * Bundles one stored automation occurrence with the project name, workflow name and timezone id
 * that go with it in history.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.automation.persistence.StoredAutomationOccurrence

internal data class AutomationCenterHistoryRow(
    val projectName: String,
    val workflowName: String,
    val timezoneId: String,
    val occurrence: StoredAutomationOccurrence,
)
