package com.quameren.desktop.ui.screens.overview

import com.quameren.desktop.plan.PlanViewModel

/**
 * Wraps openRecordings on the view model (the recording setup) as a plain () -> Unit callback.
 */
internal class PlanNoArgRef(
    private val receiver: PlanViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.openRecordings()
    }
}
