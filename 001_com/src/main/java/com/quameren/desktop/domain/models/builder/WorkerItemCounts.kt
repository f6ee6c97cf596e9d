package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * Aggregate item-state counts for a worker step run, derived from a list of
 * [WorkerItemRunState] entries.
 */
@Serializable
data class WorkerItemCounts(
    val total: Int = 0,
    val pending: Int = 0,
    val fingerprinting: Int = 0,
    val running: Int = 0,
    val succeeded: Int = 0,
    val failed: Int = 0,
    val cancelled: Int = 0,
    val notRun: Int = 0,
    val interrupted: Int = 0,
    val reused: Int = 0,
) {
    /** Items that reached a final outcome (no longer pending/fingerprinting/running). */
    val done: Int get() = succeeded + failed + cancelled + notRun + interrupted + reused

    /** Items holding a usable result, either freshly succeeded or reused. */
    val succeededOrReused: Int get() = succeeded + reused

    /** Items that finished without a successful outcome. */
    val unsuccessful: Int get() = failed + cancelled + notRun + interrupted

    /** Items that are unsuccessful or still pending. */
    val retryable: Int get() = failed + cancelled + notRun + interrupted + pending

    /**
     * An empty run (total 0) is never complete, even though done >= total would hold. For example,
     * 2 succeeded and 1 reused out of 3 gives done 3, so the run is complete. Pending,
     * fingerprinting or running items keep it incomplete.
     */
    val isComplete: Boolean get() = total > 0 && done >= total

    companion object {
        /**
         * Total is the collection size, and each status is counted in a separate pass. An empty
         * collection yields all zeros.
         */
        fun countByStatus(states: Collection<WorkerItemRunState>): WorkerItemCounts =
            WorkerItemCounts(
                total = states.size,
                pending = states.count { it.status == WorkerItemStatus.PENDING },
                fingerprinting = states.count { it.status == WorkerItemStatus.FINGERPRINTING },
                running = states.count { it.status == WorkerItemStatus.RUNNING },
                succeeded = states.count { it.status == WorkerItemStatus.SUCCEEDED },
                failed = states.count { it.status == WorkerItemStatus.FAILED },
                cancelled = states.count { it.status == WorkerItemStatus.CANCELLED },
                notRun = states.count { it.status == WorkerItemStatus.NOT_RUN },
                interrupted = states.count { it.status == WorkerItemStatus.INTERRUPTED },
                reused = states.count { it.status == WorkerItemStatus.REUSED },
            )
    }
}
