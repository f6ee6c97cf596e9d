/*
 * Binds the view model so callers can pass runUpdate as a reference, and each call only dismisses
 * the recording hint.
 */
package com.quameren.desktop.ui.screens.recordings

import com.quameren.desktop.plan.PlanViewModel

internal class UpdateActionRef(private val viewModel: PlanViewModel) {
    fun runUpdate() {
        viewModel.dismissRecordingHint()
    }
}
