/*
 * Compares projects with the supplied comparator and breaks its ties by lowercase name.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.Project

internal class IpekMcpProjectServiceNameComparator<T : Project>(
    private val thisBy: Comparator<T>,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = thisBy.compare(a, b)
        .takeIf { it != 0 }
        ?: compareValues(a.name.lowercase(), b.name.lowercase())
}
