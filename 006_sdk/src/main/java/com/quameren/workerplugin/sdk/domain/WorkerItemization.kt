/*
 * Serializable settings for running one worker across several inputs, where every field has a
 * default so a bare instance is valid. The init block checks every numeric field against its range
 * at construction, so copy() with an out-of-range value throws IllegalArgumentException.
 */
package com.quameren.workerplugin.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Itemization block declares how a worker executes across multiple inputs.
 */
@Serializable
data class WorkerItemization(
    val mode: WorkerItemizationMode = WorkerItemizationMode.BATCH,
    val iteratedInputPortId: String? = null,
    val concurrency: Int = DEFAULT_CONCURRENCY,
    val minimumStartIntervalMs: Long = DEFAULT_MINIMUM_START_INTERVAL_MS,
    val onItemFailure: ItemFailurePolicy = ItemFailurePolicy.CONTINUE,
    val maxItems: Int = DEFAULT_MAX_ITEMS,
    val overallTimeoutSeconds: Long = DEFAULT_OVERALL_TIMEOUT_SECONDS,
) {
    init {
        // Bounds are inclusive: 1 and 16 pass, while 0 or 17 throws.
        require(concurrency in MIN_CONCURRENCY..MAX_CONCURRENCY) {
            "itemization.concurrency must be between $MIN_CONCURRENCY and $MAX_CONCURRENCY (was $concurrency)."
        }
        // Zero is allowed; the cap works out to 3,600,000 ms, one hour.
        require(minimumStartIntervalMs in 0..MAX_MINIMUM_START_INTERVAL_MS) {
            "itemization.minimumStartIntervalMs must be between 0 and $MAX_MINIMUM_START_INTERVAL_MS (was $minimumStartIntervalMs)."
        }
        require(maxItems in 1..MAX_ITEMS_CEILING) {
            "itemization.maxItems must be between 1 and $MAX_ITEMS_CEILING (was $maxItems)."
        }
        // The ceiling is 86,400 seconds, one day; the default is 7,200, two hours.
        require(overallTimeoutSeconds in 1..MAX_OVERALL_TIMEOUT_SECONDS) {
            "itemization.overallTimeoutSeconds must be between 1 and $MAX_OVERALL_TIMEOUT_SECONDS (was $overallTimeoutSeconds)."
        }
    }

    /**
     * Any mode other than BATCH counts as per-item; iteratedInputPortId is not checked here.
     */
    val isPerItem: Boolean
        get() = mode != WorkerItemizationMode.BATCH

    companion object {
        /**
         * Built entirely from the defaults, which the init checks accept.
         */
        val BATCH = WorkerItemization()
        const val MIN_CONCURRENCY = 1
        const val MAX_CONCURRENCY = 16
        const val DEFAULT_CONCURRENCY = 2
        const val MAX_MINIMUM_START_INTERVAL_MS = 60 * 60 * 1000L
        const val DEFAULT_MINIMUM_START_INTERVAL_MS = 0L
        const val MAX_ITEMS_CEILING = 10_000
        const val DEFAULT_MAX_ITEMS = 1_000
        const val LARGE_FAN_OUT_ACKNOWLEDGEMENT_THRESHOLD = 500
        const val MAX_OVERALL_TIMEOUT_SECONDS = 24 * 60 * 60L
        const val DEFAULT_OVERALL_TIMEOUT_SECONDS = 2 * 60 * 60L
        const val MAX_DISPLAY_KEY_LENGTH = 40
    }
}
