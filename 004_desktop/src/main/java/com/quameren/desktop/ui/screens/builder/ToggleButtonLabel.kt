/*
 * Picks the toggle button text: "Turn on" when the registration's control state is OFF, and
 * "Resume" for any other control state.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.DeviceAutomationRegistration

@Composable
internal fun ToggleButtonLabel(state: RowScope, registration: DeviceAutomationRegistration) {
    Text(
        if (registration.controlState == AutomationControlState.OFF) "Turn on" else "Resume",
    )
}
