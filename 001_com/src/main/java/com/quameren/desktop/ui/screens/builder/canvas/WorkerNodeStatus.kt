/*
 * Lists the statuses a canvas worker node can show and maps a worker's own status or its run
 * status onto them. Each mapper is an exhaustive when without else, so a new source constant must
 * be mapped before compiling.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.WorkerRunStatus
import com.quameren.workerplugin.sdk.domain.WorkerStatus

enum class WorkerNodeStatus {
    /**
     * CONFIGURED, WARNING, NOT_CONNECTED and WILL_SKIP are returned by neither mapper below.
     */
    CONFIGURED,

    WARNING,

    NOT_CONNECTED,

    IDLE,

    PENDING,

    RUNNING,

    SUCCEEDED,

    PARTIAL_SUCCESS,

    FAILED,

    BLOCKED,

    WILL_SKIP,

    SKIPPED,

    REUSED,

    NOT_SELECTED,

    CANCELLED;

    companion object {
        fun fromWorkerStatus(
            status: WorkerStatus,
        ): WorkerNodeStatus = when (status) {
            // Only COMPLETED is renamed, becoming SUCCEEDED; every other worker status keeps its
            // name.
            WorkerStatus.IDLE -> IDLE
            WorkerStatus.RUNNING -> RUNNING
            WorkerStatus.COMPLETED -> SUCCEEDED
            WorkerStatus.PARTIAL_SUCCESS -> PARTIAL_SUCCESS
            WorkerStatus.FAILED -> FAILED
            WorkerStatus.CANCELLED -> CANCELLED
        }

        /**
         * Every run status maps to the node status of the same name.
         */
        fun fromWorkerRunStatus(
            status: WorkerRunStatus,
        ): WorkerNodeStatus = when (status) {
            WorkerRunStatus.PENDING -> PENDING
            WorkerRunStatus.RUNNING -> RUNNING
            WorkerRunStatus.SUCCEEDED -> SUCCEEDED
            WorkerRunStatus.PARTIAL_SUCCESS -> PARTIAL_SUCCESS
            WorkerRunStatus.FAILED -> FAILED
            WorkerRunStatus.BLOCKED -> BLOCKED
            WorkerRunStatus.SKIPPED -> SKIPPED
            WorkerRunStatus.REUSED -> REUSED
            WorkerRunStatus.NOT_SELECTED -> NOT_SELECTED
            WorkerRunStatus.CANCELLED -> CANCELLED
        }
    }
}
