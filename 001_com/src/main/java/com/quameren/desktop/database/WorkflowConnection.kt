/*
 * Immutable value linking one worker's output port to another worker's input port.
 */
package com.quameren.desktop.database

data class WorkflowConnection(
    val id: Long,
    val workflowId: String,
    val fromWorkerId: String,
    val toWorkerId: String,
    val fromOutputPortId: String,
    val toInputPortId: String
)
