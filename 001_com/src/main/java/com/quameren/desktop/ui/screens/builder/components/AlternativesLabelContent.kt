/*
 * Builds a one-line label for a control action that treats several source outputs as alternatives
 * for one target input. It prefers the worker's display name and the port label, and falls back to
 * the raw target ids when either is null.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlAction
import com.quameren.workerplugin.sdk.domain.WorkerInputPort

internal class AlternativesLabelContent(
    private val action: ControlAction,
    private val instance: WorkerInstance?,
    private val port: WorkerInputPort?,
) {
    @Composable
    fun RowScope.renderLabel() {
        // With three sources, a null instance and a known port, the label shows "3", the raw
        // target worker id and the port label.
        Text(
            "Treat ${action.sources.size} outputs as alternatives for ${instance?.effectiveDisplayName ?: action.targetWorkerId} · ${port?.label ?: action.targetInputPortId}",
        )
    }
}
