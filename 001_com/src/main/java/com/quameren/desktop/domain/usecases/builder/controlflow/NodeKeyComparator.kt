/*
 * Orders WorkflowNodeRef values ascending by RouteRevisions.sortKey through compareValues. Nodes
 * with equal keys compare as 0 and keep their input order in a stable sort, while non-node
 * arguments throw.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

class NodeKeyComparator<T> : Comparator<Any?> {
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
