/*
 * Holds a fixed release stage and writes it into the stage state through setReleaseState when
 * runSuspend runs.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import com.quameren.desktop.dashboard.ReleaseState

internal class SetStageLambda(
    private val stage: ReleaseState,
    private val stageState: MutableState<ReleaseState>,
) {
    suspend fun runSuspend() {
        setReleaseState(stageState, stage)
    }
}
