/*
 * Binds the view model so ActionsRow can hand runRecord to its record button as a method
 * reference, and each call opens recordings through the view model.
 */
package com.quameren.desktop.ui.screens.recordings

import com.quameren.desktop.plan.PlanViewModel

internal class RecordActionRef(private val viewModel: PlanViewModel) {
    fun runRecord() {
        viewModel.openRecordings()
    }
}
