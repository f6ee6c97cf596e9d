/*
 * Labels the bulk pause toggle from shared state, showing "Resume all" while paused.value is true
 * and "Pause all" otherwise.
 */
package com.quameren.desktop.ui.screens.workflow

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun RowScope.PauseResumeAllLabel(paused: MutableState<Boolean>) {
    Text(if (paused.value) "Resume all" else "Pause all")
}
