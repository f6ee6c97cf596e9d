/*
 * Orders projects so that one whose id matches the current project's id sorts first.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.Project

internal class IpekMcpProjectServiceCurrentFirstComparator<T : Project>(
    private val currentProject: Project?,
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int = compareValues(b.id == currentProject?.id, a.id == currentProject?.id)
}
