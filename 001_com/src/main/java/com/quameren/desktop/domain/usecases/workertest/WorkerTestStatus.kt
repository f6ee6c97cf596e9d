package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

/**
 * Closed set of worker test statuses.
 */
@Serializable
enum class WorkerTestStatus {
    /**
     * Encoded by constant name, so renaming an entry breaks decoding of values written under the
     * old name.
     */
    SUCCEEDED,
    PARTIAL_SUCCESS,
    ASSERTION_FAILED,
    FAILED,
    BLOCKED,
    CANCELLED,
    TIMED_OUT,
}
