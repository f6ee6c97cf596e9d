/*
 * Display states for a control's run badge. fromRunStatus maps each ControlRunStatus onto the
 * value with the same name. NEEDS_SETUP and READY have no run-status counterpart, so fromRunStatus
 * never produces them.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.ControlRunStatus

enum class ControlRunDisplayState {
    NEEDS_SETUP,
    READY,
    PENDING,
    EVALUATING,
    WAITING,
    SUCCEEDED,
    FAILED,
    BLOCKED,
    NOT_SELECTED,
    CANCELLED,
    ;

    companion object {
        /**
         * The when has no else branch, so adding a ControlRunStatus value stops compilation until
         * it is mapped here.
         */
        fun fromRunStatus(status: ControlRunStatus): ControlRunDisplayState = when (status) {
            ControlRunStatus.PENDING -> PENDING
            ControlRunStatus.EVALUATING -> EVALUATING
            ControlRunStatus.WAITING -> WAITING
            ControlRunStatus.SUCCEEDED -> SUCCEEDED
            ControlRunStatus.FAILED -> FAILED
            ControlRunStatus.BLOCKED -> BLOCKED
            ControlRunStatus.NOT_SELECTED -> NOT_SELECTED
            ControlRunStatus.CANCELLED -> CANCELLED
        }
    }
}
