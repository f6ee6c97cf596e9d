/*
 * Adapts workflow controls to a Kotlin Grouping keyed by control id; every aggregation takes a new
 * iterator from source.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowControl

internal class ControlIdGrouping(private val source: Iterable<WorkflowControl>) : Grouping<WorkflowControl, String> {
    override fun sourceIterator(): Iterator<WorkflowControl> = source.iterator()

    override fun keyOf(element: WorkflowControl): String = element.id
}
