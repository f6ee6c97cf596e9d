/*
 * Picks the automation control button's label from the config's control state. Only OFF gives
 * "Turn on", and every other state shows "Resume".
 */
package com.quameren.desktop.ui.screens.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.automation.model.AutomationControlState
import com.quameren.desktop.automation.persistence.AutomationConfig

@Composable
private fun RowScope.TurnOnResumeLabel(config: AutomationConfig) {
    Text(
        if (config.controlState == AutomationControlState.OFF) {
            "Turn on"
        } else {
            "Resume"
        },
    )
}
