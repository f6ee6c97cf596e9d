/*
 * Records one workflow control's run progress as a serializable value; a new instance needs only
 * controlId and kind, with status PENDING and every other field null.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

/**
 * As an immutable data class, it is changed by copy, which keeps all unnamed fields.
 */
@Serializable
/**
 * Run state of a single workflow control.
 */
data class ControlRunState(
    val controlId: String,
    val kind: WorkflowControlKind,
    val status: ControlRunStatus = ControlRunStatus.PENDING,
    val selectedPathId: String? = null,
    val selectedPathStatus: RoutePathRunStatus? = null,
    val startedAt: Long? = null,
    val completedAt: Long? = null,
    val reasonCode: String? = null,
    val safeDetail: String? = null
)
