package com.quameren.desktop.ui.screens.overview

import com.quameren.desktop.plan.PlanViewModel

/**
 * Forwards a toggle value to setShowGuide as a (Boolean) -> Unit callback.
 */
internal class PlanBooleanRef(
    private val receiver: PlanViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        receiver.setShowGuide(value)
    }
}
