/*
 * Groups worker run states by the name of their status as a Kotlin Grouping, for per-status
 * counting or folding.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.WorkerRunState
import kotlin.collections.Grouping

private class WorkerRunStatusGrouping(
    private val source: Iterable<WorkerRunState>,
) : Grouping<WorkerRunState, String> {
    override fun sourceIterator(): Iterator<WorkerRunState> = source.iterator()

    override fun keyOf(element: WorkerRunState): String = element.status.name
}
