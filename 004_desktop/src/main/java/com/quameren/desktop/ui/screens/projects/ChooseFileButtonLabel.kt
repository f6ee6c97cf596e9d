/*
 * Button label that picks its text from the plan state: the first-choice prompt while readPlan
 * yields null, and the re-choose prompt once a plan exists.
 */
package com.quameren.desktop.ui.screens.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.automation2.AutomationPlan

internal class ChooseFileButtonLabel(
    private val plan: MutableState<AutomationPlan?>,
) {
    @Composable
    internal fun Content(scope: RowScope) {
        Text(if (readPlan(plan) == null) "Choose plan file" else "Choose another file")
    }
}
