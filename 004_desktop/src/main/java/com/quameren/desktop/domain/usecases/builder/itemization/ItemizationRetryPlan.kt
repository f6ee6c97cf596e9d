package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerItemRunState

/**
 * What [RetryPlanner] found for one worker of an earlier run: the items whose outputs are kept
 * ([itemsRemaining]), the items to run again ([itemsToRun]) and every reason the retry is refused.
 */
data class ItemizationRetryPlan(
    val runId: String,
    val workerId: String,
    val itemsRemaining: List<WorkerItemRunState> = emptyList(),
    val itemsToRun: List<WorkerItemRunState> = emptyList(),
    val refusals: List<FailureDetail> = emptyList(),
) {
    /** A retry can go ahead only when nothing refused it. */
    val isValid: Boolean get() = refusals.isEmpty()

    val failures: List<FailureDetail> get() = refusals
}
