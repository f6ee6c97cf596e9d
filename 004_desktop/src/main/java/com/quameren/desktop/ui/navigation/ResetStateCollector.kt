/*
 * Treats each Unit emission as a reset signal. It selects the WorkflowManager screen, clears the
 * text state to null and sets the flag to true, in that order.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.ui.navigation.NavItem as AppScreen
import kotlinx.coroutines.flow.FlowCollector

internal class ResetStateCollector(
    private val screenState: MutableState<AppScreen>,
    private val textState: MutableState<String?>,
    private val flagState: MutableState<Boolean>
) : FlowCollector<Unit> {
    fun resetState(unit: Unit) {
        screenState.setSelectedItem(AppScreen.WorkflowManager)
        textState.setTextState(null)
        flagState.setFlagState(true)
    }

    override suspend fun emit(value: Unit) {
        return this.resetState(value)
    }
}
