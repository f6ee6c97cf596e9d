/*
 * References a workflow node as either a worker or a control by string id, and the serial names
 * record which kind was encoded.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface WorkflowNodeRef {
    @Serializable
    @SerialName("worker")
    data class Worker(val workerId: String) : WorkflowNodeRef

    @Serializable
    @SerialName("control")
    data class Control(val controlId: String) : WorkflowNodeRef
}
