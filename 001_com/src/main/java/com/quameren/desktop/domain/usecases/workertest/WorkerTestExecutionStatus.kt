/*
 * A serializable set of the end states a worker test execution can report.
 */
package com.quameren.desktop.domain.usecases.workertest

import kotlinx.serialization.Serializable

@Serializable
enum class WorkerTestExecutionStatus {
    SUCCEEDED,
    PARTIAL_SUCCESS,
    FAILED,
    BLOCKED,
    CANCELLED,
    TIMED_OUT,
}
