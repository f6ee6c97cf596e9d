/*
 * Compares lowercased names, so names that differ only in letter case compare equal.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.domain.models.builder.Workflow

/** Orders workflows by name, case-insensitively. */
private class WorkflowNameComparator : Comparator<Workflow> {
    /**
     * Kotlin's lowercase() ignores the system locale, so the order is the same on every machine.
     */
    override fun compare(a: Workflow, b: Workflow): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
