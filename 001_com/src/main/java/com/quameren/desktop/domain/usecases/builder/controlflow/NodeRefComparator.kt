/*
 * Sorts WorkflowNodeRef items by their RouteRevisions.sortKey values, lowest first, and a result
 * of 0 means equal keys. Passing null or another type throws at the cast inside compare.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

class NodeRefComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int =
        compareValues(
            com.quameren.desktop.domain.usecases.builder.controlflow.RouteRevisions.sortKey(
                (a as WorkflowNodeRef)
            ),
            com.quameren.desktop.domain.usecases.builder.controlflow.RouteRevisions.sortKey(
                b as WorkflowNodeRef
            )
        )
}
