package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.domain.usecases.builder.itemization.ItemizationPlan

/**
 * An item retry of one worker of a finished run, shown for review before it starts. [plan] is the
 * planned retry, or null when [blockers] say why the items cannot be retried.
 */
data class PendingItemRetry(
    val workflowId: String,
    val workflowName: String,
    val workerId: String,
    val workerName: String,
    val sourceRunId: String,
    val plan: ItemizationPlan.ItemRetryRequest? = null,
    val blockers: List<String> = emptyList(),
) {
    val canRetry: Boolean
        get() = plan != null && blockers.isEmpty()
}
