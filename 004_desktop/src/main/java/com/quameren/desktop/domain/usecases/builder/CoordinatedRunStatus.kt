package com.quameren.desktop.domain.usecases.builder

/**
 * Status of a run under the [WorkflowRunCoordinator], from queueing to its final outcome. The
 * names are stored (automation history parses them back), so renaming a constant breaks reading.
 */
enum class CoordinatedRunStatus {
    QUEUED,
    PREPARING,
    STARTING,
    LAUNCHING,
    RUNNING,
    CANCELLING,
    SUCCEEDED,
    PARTIAL_SUCCESS,
    FAILED,
    BLOCKED,
    CANCELLED,
    TIMED_OUT,
    HUNG,
    ;

    /** A finished run never changes status again. */
    val isFinished: Boolean
        get() = this == SUCCEEDED || this == PARTIAL_SUCCESS || this == FAILED || this == BLOCKED ||
            this == CANCELLED || this == TIMED_OUT || this == HUNG
}
