/*
 * Ticks the view model once per flow emission, ignoring only the first emission.
 */
package com.quameren.desktop.plan

import com.quameren.desktop.assistant.FlowSource
import kotlinx.coroutines.flow.drop

internal suspend fun collectPlanFlow(
    source: FlowSource,
    viewModel: PlanViewModel,
) {
    source.flow.drop(1).collect { viewModel.onTick() }
}
