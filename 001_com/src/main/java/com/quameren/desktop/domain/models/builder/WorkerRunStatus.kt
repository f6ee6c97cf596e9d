/*
 * Serializable states of a worker run, covering in-progress, finished, reused, cancelled and
 * never-selected outcomes.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
enum class WorkerRunStatus {
    PENDING,
    RUNNING,
    SUCCEEDED,
    PARTIAL_SUCCESS,
    FAILED,
    BLOCKED,
    SKIPPED,
    REUSED,
    CANCELLED,
    NOT_SELECTED
}
