/*
 * Bundles one device automation registration with one schedule preview into a single immutable
 * value compared by value.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration

internal data class AutomationCenterActivationReview(
    val registration: DeviceAutomationRegistration,
    val preview: AutomationSchedulePreview,
)
