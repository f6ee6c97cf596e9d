/*
 * Run state of one item; it mirrors the worker status values one to one and separates finished
 * states from unfinished ones.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerRunStatus

enum class ItemRunState {
    PENDING,
    RUNNING,
    SUCCEEDED,
    PARTIAL_SUCCESS,
    FAILED,
    BLOCKED,
    CANCELLED,
    SKIPPED,
    REUSED,
    NOT_SELECTED;

    /**
     * Every state except PENDING and RUNNING counts as finished, so SKIPPED, REUSED and
     * NOT_SELECTED also end an item.
     */
    val isFinished: Boolean get() = this !in setOf(PENDING, RUNNING)

    companion object {
        // The when covers every WorkerRunStatus with no else branch, so a new status value will
        // not compile until it is mapped here.
        fun fromWorkerStatus(status: WorkerRunStatus): ItemRunState = when (status) {
            WorkerRunStatus.PENDING -> PENDING
            WorkerRunStatus.RUNNING -> RUNNING
            WorkerRunStatus.SUCCEEDED -> SUCCEEDED
            WorkerRunStatus.PARTIAL_SUCCESS -> PARTIAL_SUCCESS
            WorkerRunStatus.FAILED -> FAILED
            WorkerRunStatus.BLOCKED -> BLOCKED
            WorkerRunStatus.CANCELLED -> CANCELLED
            WorkerRunStatus.SKIPPED -> SKIPPED
            WorkerRunStatus.REUSED -> REUSED
            WorkerRunStatus.NOT_SELECTED -> NOT_SELECTED
        }
    }
}
