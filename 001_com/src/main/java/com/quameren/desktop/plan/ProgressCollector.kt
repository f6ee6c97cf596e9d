/*
 * Passes each emitted state's speech-model progress to a callback; states whose progress is null
 * are skipped, so the callback never receives null.
 */
package com.quameren.desktop.plan

import kotlinx.coroutines.flow.FlowCollector

internal class ProgressCollector(
    private val onProgress: (Float) -> Unit,
) : FlowCollector<PlanUiState> {
    override suspend fun emit(value: PlanUiState) {
        value.speechModelProgress?.let(onProgress)
    }
}
