/*
 * Orders workflows by name without regard to case, lowercasing both names before comparing them as
 * strings.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.domain.models.builder.Workflow

internal class WorkflowNameComparator : Comparator<Workflow> {
    override fun compare(a: Workflow, b: Workflow): Int {
        return compareValues(
            a.name.lowercase(),
            b.name.lowercase(),
        )
    }
}
