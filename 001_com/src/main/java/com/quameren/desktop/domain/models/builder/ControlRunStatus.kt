package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * Constants serialize by name, so renaming one breaks decoding of previously stored states.
 */
@Serializable
/**
 * Enumerates the run status states of a workflow control.
 */
enum class ControlRunStatus {
    PENDING,
    EVALUATING,
    WAITING,
    SUCCEEDED,
    FAILED,
    BLOCKED,
    NOT_SELECTED,
    CANCELLED
}
