package com.quameren.desktop.domain.usecases.builder.itemization

/**
 * Forecast of one fan-out (per-item) worker of a prepared run: how many times it runs, over which
 * source worker, at what pace and limit, with the notes to show under it.
 */
data class FanOutItem(
    val id: String,
    val workerName: String,
    val sourceWorker: String,
    val knowledge: ItemKnowledge,
    val knownCount: Int?,
    val atLeast: Boolean,
    val concurrency: Int,
    val gapMs: Long,
    val limit: Int,
    val details: List<String> = emptyList(),
) {
    /** True when the run count is known only once the run has started. */
    val runCountUnknown: Boolean get() = knowledge == ItemKnowledge.UNKNOWN_UNTIL_RUN

    /** A known count over the worker's item limit blocks the run before anything executes. */
    fun isBlocked(): Boolean = knownCount != null && knownCount > limit

    /**
     * More than [LARGE_FAN_OUT_THRESHOLD] invocations are possible: the known count exceeds it, or
     * the count is unknown and the limit allows more.
     */
    fun isLarge(): Boolean = (knownCount ?: limit) > LARGE_FAN_OUT_THRESHOLD

    companion object {
        /** Invocation count above which a fan-out needs the user's acknowledgement. */
        const val LARGE_FAN_OUT_THRESHOLD: Int = 500
    }
}
