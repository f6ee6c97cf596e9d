/*
 * Lists every state a workflow run can be in; kotlinx serializes each state by its constant name.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
enum class WorkflowRunStatus {
    CREATED,
    RUNNING,
    SUCCEEDED,
    PARTIAL_SUCCESS,
    FAILED,
    CANCELLED,
    TIMED_OUT,
    HUNG,
    INTERRUPTED,
}
