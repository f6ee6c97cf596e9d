/*
 * Wraps PlanViewModel.openPlan as a plain no-argument callback object.
 */
package com.quameren.desktop.ui.screens.recordings

import com.quameren.desktop.plan.PlanViewModel

internal class PlanOpenPlanRef(
    private val receiver: PlanViewModel,
) : () -> Unit {
    override fun invoke() = receiver.openPlan()
}
