/*
 * Chooses an action button's label from two Compose states, so it recomposes when the preview or
 * stored schedule changes.
 */
package com.quameren.desktop.ui.screens.builder

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.automation.AutomationSchedulePreview
import com.quameren.desktop.automation.persistence.StoredAutomationSchedule

internal class ActionButtonLabel(
    private val preview: MutableState<AutomationSchedulePreview?>,
    private val stored: MutableState<StoredAutomationSchedule?>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = when {
                preview.value == null -> "Preview"
                stored.value == null -> "Turn on Automation"
                else -> "Apply and turn on"
            },
        )
    }
}
