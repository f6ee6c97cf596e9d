package com.quameren.desktop.ui.screens.recordings

import com.quameren.desktop.plan.PlanViewModel

/**
 * Wraps dismissMessage as a plain () -> Unit callback.
 */
internal class PlanResetRecordingFlagsRef(
    private val receiver: PlanViewModel,
) : () -> Unit {
    override fun invoke() = receiver.dismissMessage()
}
