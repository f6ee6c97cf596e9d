/*
 * Wraps PlanViewModel.transcribe as a no-argument callback that can be passed around.
 */
package com.quameren.desktop.ui.screens.recordings

import com.quameren.desktop.plan.PlanViewModel

internal class PlanTranscribeRef(
    private val receiver: PlanViewModel,
) : () -> Unit {
    override fun invoke() = receiver.transcribe()
}
