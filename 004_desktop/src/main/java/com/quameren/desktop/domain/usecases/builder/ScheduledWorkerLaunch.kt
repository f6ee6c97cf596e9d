/*
 * Bundles a workflow to launch with an optional warning, input availability by key, and a runtime
 * input selection that defaults to empty.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability
import com.quameren.desktop.domain.models.builder.Workflow

data class ScheduledWorkerLaunch(
    val workflow: Workflow,
    val warning: String?,
    val inputAvailability: Map<String, InputAvailability>,
    val runtimeInputSelection: RuntimeInputSelection = RuntimeInputSelection.EMPTY,
)
