package com.quameren.desktop.ui.screens.overview

import com.quameren.desktop.plan.PlanViewModel

/**
 * Wraps refreshFolderState on the view model as a plain () -> Unit callback.
 */
internal class PlanRefreshRef(
    private val receiver: PlanViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.refreshFolderState()
    }
}
