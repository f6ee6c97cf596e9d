/*
 * Groups workflow connections by all four of their endpoint ids.
 */
package com.quameren.desktop.domain.models.builder

import kotlin.collections.Grouping

class ConnectionEndpointGrouping(private val source: Iterable<WorkflowConnection>) :
    Grouping<WorkflowConnection, List<String>> {
    override fun sourceIterator(): Iterator<WorkflowConnection> = source.iterator()
    /**
     * A List key compares by element equality, so connections matching in all four ids share one
     * group.
     */
    override fun keyOf(element: WorkflowConnection): List<String> =
        listOf(element.fromWorkerId, element.fromOutputPortId, element.toWorkerId, element.toInputPortId)
}
