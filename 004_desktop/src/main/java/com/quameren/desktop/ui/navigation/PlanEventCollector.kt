/*
 * Turns plan events from a flow into navigation and window actions. Screen events select Plan or
 * Recordings, and minimize and restore go to WindowController. emit hands each value to
 * handlePlanEvent, so events take effect in the order the flow emits them.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.plan.PlanEvent
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.ui.WindowController
import com.quameren.desktop.ui.navigation.NavItem as AppScreen
import kotlinx.coroutines.flow.FlowCollector

internal class PlanEventCollector(
    private val planViewModel: PlanViewModel,
    private val screenState: MutableState<AppScreen>
) : FlowCollector<PlanEvent> {
    fun handlePlanEvent(event: PlanEvent) {
        when (event) {
            PlanEvent.PLAN_SCREEN -> screenState.setSelectedItem(AppScreen.Plan)
            PlanEvent.RECORDINGS_SCREEN -> screenState.setSelectedItem(AppScreen.Recordings)
            PlanEvent.MINIMIZE_APP -> WindowController.minimizeWindow()
            PlanEvent.RESTORE_APP -> WindowController.restoreWindow()
            PlanEvent.RECORDING_READY -> {
                val screen = screenState.getSelectedSection()
                // A ready recording moves the user to Recordings and clears plan progress only
                // while Plan or Recordings is showing; on any other screen neither happens.
                if (screen == AppScreen.Plan || screen == AppScreen.Recordings) {
                    screenState.setSelectedItem(AppScreen.Recordings)
                    planViewModel.clearProgress()
                }
            }
        }
    }

    override suspend fun emit(value: PlanEvent) {
        return this.handlePlanEvent(value)
    }
}
