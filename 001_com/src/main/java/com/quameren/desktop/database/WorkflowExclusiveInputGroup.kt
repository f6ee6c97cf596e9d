/*
 * Ties JSON-encoded sources to one worker input port, keyed by route and join.
 */
package com.quameren.desktop.database

data class WorkflowExclusiveInputGroup(
    val id: String,
    val workflowId: String,
    val routeId: String,
    val joinId: String,
    val targetWorkerId: String,
    val targetInputPortId: String,
    val sourcesJson: String
)
