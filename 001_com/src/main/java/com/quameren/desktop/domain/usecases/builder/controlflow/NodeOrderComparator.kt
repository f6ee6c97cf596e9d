/*
 * Compares two workflow node refs by the key RouteRevisions.sortKey computes for each, smaller
 * keys first. Arguments are typed Any?, so anything that is not a WorkflowNodeRef fails the cast.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

class NodeOrderComparator<T> : Comparator<Any?> {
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
