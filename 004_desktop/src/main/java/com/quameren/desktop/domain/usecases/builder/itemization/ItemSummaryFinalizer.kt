/*
 * Finalizes tracked item events within 15 seconds, then builds and saves the item summary, adding
 * any failure text to the shared message reference and to the summary.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.desktop.domain.models.builder.WorkerItemSummary

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout

/** Finalizes item events and persists the per-item summary, recording any errors on it. */
internal class ItemSummaryFinalizer(
    private val message: Ref.ObjectRef<String?>,
    private val tracker: ItemRunTracker,
    private val store: WorkerItemStore,
) {
    suspend fun runSuspend(finalizer: CoroutineScope): WorkerItemSummary {
        try {
            // A timeout or other failure is not rethrown. Its description is put in message, so
            // the summary is still built.
            withTimeout(15_000) { FinalizerSummaryStep(tracker, store).runSuspend(this) }
        } catch (e: Throwable) {
            message.element = "Could not finalize every item event: ${ErrorMessages.describe(e)}"
        }
        var summary = tracker.summarize().copy(finalizationError = message.element)
        try {
            store.saveSummary(summary)
        } catch (e: Throwable) {
            message.element = listOfNotNull(
                message.element,
                "Could not persist the final item summary: ${ErrorMessages.describe(e)}",
            ).joinToString(" ")
            summary = summary.copy(finalizationError = message.element)
            // This retry saves the summary with both error texts. If it fails too, that error is
            // dropped and the in-memory summary is still returned.
            try { store.saveSummary(summary) } catch (_: Throwable) {}
        }
        return summary
    }
}
