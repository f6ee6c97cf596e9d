package com.quameren.desktop.ui.screens.recordings

import com.quameren.desktop.plan.PlanViewModel

/**
 * Wraps the view model's details switch (setPowerSaving, which sets activity.detailsExpanded) as a
 * plain (Boolean) -> Unit callback.
 */
internal class DetailsToggleRef(
    private val receiver: PlanViewModel,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = receiver.setPowerSaving(value)
}
