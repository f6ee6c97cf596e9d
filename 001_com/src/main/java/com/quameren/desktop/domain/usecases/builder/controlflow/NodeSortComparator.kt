/*
 * Ranks workflow nodes by comparing the keys RouteRevisions.sortKey returns for them, in ascending
 * order. Each argument is cast to WorkflowNodeRef, so mixed element types make sorting throw.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

class NodeSortComparator<T> : Comparator<Any?> {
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
