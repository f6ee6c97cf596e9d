package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.domain.models.builder.Workflow

/**
 * Orders workflows by the sort key mapped to each workflow's id; every compared
 * workflow must have an entry in [order].
 */
private class WorkflowOrderComparator(
    private val order: Map<String, String>,
) : Comparator<Workflow> {
    /**
     * getValue throws for an id missing from order. Sort keys compare as strings, so "10" sorts
     * before "9".
     */
    override fun compare(a: Workflow, b: Workflow): Int =
        compareValues(order.getValue(a.id), order.getValue(b.id))
}
