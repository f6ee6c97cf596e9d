/*
 * Holds the device's automation registrations, its history rows and the device-paused flag
 * together as one value.
 */
package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration

internal data class AutomationCenterSnapshot(
    val registrations: List<DeviceAutomationRegistration>,
    val history: List<AutomationCenterHistoryRow>,
    val devicePaused: Boolean,
)
