/*
 * Links a control to a target worker or control; the path and both targets are nullable.
 */
package com.quameren.desktop.database

data class WorkflowControlConnection(
    val id: String,
    val workflowId: String,
    val fromControlId: String,
    val fromPathId: String?,
    val toWorkerId: String?,
    val toControlId: String?
)
