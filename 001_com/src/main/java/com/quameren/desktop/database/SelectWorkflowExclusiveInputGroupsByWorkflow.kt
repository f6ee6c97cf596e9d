/*
 * Carries one exclusive input group row linking a route and join to a target input port, with
 * sources as JSON text.
 */
package com.quameren.desktop.database

data class SelectWorkflowExclusiveInputGroupsByWorkflow(
    val id: String,
    val workflowId: String,
    val routeId: String,
    val joinId: String,
    val targetWorkerId: String,
    val targetInputPortId: String,
    val sourcesJson: String,
)
