package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest

/** What planning an item retry for one worker of a finished run gives: a request to run, or why not. */
sealed interface ItemizationPlan {
    /** Reruns [itemsToRunCount] items of [worker] from the run in [manifest]; the other items are kept. */
    data class ItemRetryRequest(
        val worker: WorkerInstance,
        val manifest: WorkflowRunManifest,
        /** The earlier run to resume from and the items it keeps. */
        val options: ItemizationOptions,
        val itemsToRunCount: Int,
        val retainedItemsCount: Int,
        val policyNote: List<String>,
    ) : ItemizationPlan

    data class RetryFailure(
        val runId: String,
        val workerId: String,
        val failures: List<FailureDetail>,
    ) : ItemizationPlan
}
