package com.quameren.desktop.ui.screens.overview

import com.quameren.desktop.plan.PlanViewModel

/**
 * Wraps runAction on the view model as a plain () -> Unit callback.
 */
internal class PlanNoArgRef(
    private val receiver: PlanViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.runAction()
    }
}
