/*
 * Wraps PlanViewModel.rememberCurrentId as a plain () -> Unit callback object.
 */
package com.quameren.desktop.ui.screens.recordings

import com.quameren.desktop.plan.PlanViewModel

internal class PlanRememberCurrentIdRef(
    private val receiver: PlanViewModel,
) : () -> Unit {
    override fun invoke() = receiver.rememberCurrentId()
}
