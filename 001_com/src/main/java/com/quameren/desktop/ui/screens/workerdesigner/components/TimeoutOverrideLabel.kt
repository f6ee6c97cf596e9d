/*
 * Renders a timeout override mode as a label built from its enum constant name.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.workerplugin.sdk.domain.WorkerTimeoutOverrideMode

@Composable
internal fun TimeoutOverrideLabel(option: WorkerTimeoutOverrideMode) {
    // Lowercases the whole name, then capitalizes only its first character, so "ABC_DEF" becomes
    // "Abc_def" with underscores kept.
    Text(option.name.lowercase().replaceFirstChar { it.uppercase() })
}
