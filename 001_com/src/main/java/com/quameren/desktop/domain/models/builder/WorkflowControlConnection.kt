/*
 * Serializable control edge, keyed by id, running from a control output reference to a workflow
 * node reference.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowControlConnection(
    val id: String,
    val from: ControlOutputRef,
    val to: WorkflowNodeRef
)
