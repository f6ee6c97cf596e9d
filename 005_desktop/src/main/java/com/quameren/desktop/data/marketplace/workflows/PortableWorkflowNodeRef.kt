/*
 * Serializable reference to a workflow node as either a worker or a control, with the SerialName
 * values "worker" and "control" labelling each variant when encoded.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PortableWorkflowNodeRef {
    @Serializable
    @SerialName("worker")
    data class Worker(val worker: String) : PortableWorkflowNodeRef

    @Serializable
    @SerialName("control")
    data class Control(val control: String) : PortableWorkflowNodeRef
}
