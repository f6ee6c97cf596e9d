/*
 * Lists the states a single worker item passes through, and derives three flags from each state:
 * whether it is final, whether the item may be run again, and whether its earlier result can be
 * reused.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * Per-item execution state.
 */
@Serializable
enum class WorkerItemStatus {
    PENDING,
    FINGERPRINTING,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELLED,
    NOT_RUN,
    INTERRUPTED,
    REUSED,
    ;

    val isTerminal: Boolean
        get() = when (this) {
            SUCCEEDED, FAILED, CANCELLED, NOT_RUN, INTERRUPTED, REUSED -> true
            PENDING, FINGERPRINTING, RUNNING -> false
        }

    /**
     * PENDING is retryable without being terminal, while FINGERPRINTING and RUNNING are neither
     * terminal nor retryable.
     */
    val isRetryable: Boolean
        get() = when (this) {
            FAILED, CANCELLED, INTERRUPTED, NOT_RUN, PENDING -> true
            SUCCEEDED, REUSED, FINGERPRINTING, RUNNING -> false
        }

    val isReusable: Boolean
        get() = when (this) {
            SUCCEEDED, REUSED -> true
            else -> false
        }
}
