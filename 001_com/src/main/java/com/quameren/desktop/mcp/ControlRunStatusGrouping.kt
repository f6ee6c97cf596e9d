/*
 * Groups control run states by the name of their status as a Kotlin Grouping, so callers can count
 * or fold per status.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.ControlRunState
import kotlin.collections.Grouping

private class ControlRunStatusGrouping(
    private val source: Iterable<ControlRunState>,
) : Grouping<ControlRunState, String> {
    override fun sourceIterator(): Iterator<ControlRunState> = source.iterator()

    override fun keyOf(element: ControlRunState): String = element.status.name
}
