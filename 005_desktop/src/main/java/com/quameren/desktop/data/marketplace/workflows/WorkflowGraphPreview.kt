/*
 * Serializable preview of a workflow graph; the node and edge lists each decode as empty when
 * absent.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowGraphPreview(
    val nodes: List<WorkflowGraphNodePreview> = emptyList(),
    val edges: List<WorkflowGraphEdgePreview> = emptyList(),
)
