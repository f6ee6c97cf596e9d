/*
 * Shows a worker instance's effectiveDisplayName as plain text, from inside a composable caller.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.models.builder.WorkerInstance

internal class WorkerNameLabel(
    private val instance: WorkerInstance
) {
    @Composable
    fun Content() {
        Text(instance.effectiveDisplayName)
    }
}
