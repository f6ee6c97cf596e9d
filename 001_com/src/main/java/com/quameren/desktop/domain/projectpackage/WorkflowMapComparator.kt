/*
 * Orders workflows by the string that map gives for each workflow id. getValue throws
 * NoSuchElementException when an id is missing from the map.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.domain.models.builder.Workflow

internal class WorkflowMapComparator(private val map: Map<String, String>) : Comparator<Workflow> {
    override fun compare(a: Workflow, b: Workflow): Int {
        return compareValues(map.getValue(a.id), map.getValue(b.id))
    }
}
