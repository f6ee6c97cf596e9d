/*
 * Serializable directed link from one worker's output port to a worker's input port.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowConnection(
    val fromWorkerId: String,
    val fromOutputPortId: String,
    val toWorkerId: String,
    val toInputPortId: String,
)
