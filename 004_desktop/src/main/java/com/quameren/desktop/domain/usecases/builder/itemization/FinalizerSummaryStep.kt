package com.quameren.desktop.domain.usecases.builder.itemization

import kotlinx.coroutines.CoroutineScope

/**
 * Finalizes the tracked item events into the item store.
 */
internal class FinalizerSummaryStep(
    private val tracker: ItemRunTracker,
    private val store: WorkerItemStore,
) {
    suspend fun runSuspend(finalizer: CoroutineScope) {
        // The finalizer scope is unused; finalizing runs in the caller's coroutine.
        tracker.processItems(store)
    }
}
