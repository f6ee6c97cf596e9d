package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerItemRunState

/**
 * What re-execution of a run can reuse and what must be retried.
 *
 * Blockers name the reasons the re-drive may not proceed.
 */
internal data class RedriveAssessment(
    val sourceRunId: String,
    val workerId: String,
    val reusableItems: List<WorkerItemRunState> = emptyList(),
    val retryItems: List<WorkerItemRunState> = emptyList(),
    val blockers: List<RedriveBlocker> = emptyList(),
) {
    /** The re-drive may proceed: no blockers, and at least one item to retry. */
    val isRetryable: Boolean
        get() = blockers.isEmpty() && retryItems.isNotEmpty()
}
