/*
 * Orders run task summaries by a wrapped comparator first; on a tie, the more recently updated
 * summary sorts first because updatedAt is compared in reverse.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.mcp.IpekMcpRunTaskSummary

class ByUpdatedAtComparator(
    private val comparator: Comparator<IpekMcpRunTaskSummary>,
) : Comparator<IpekMcpRunTaskSummary> {
    override fun compare(o: IpekMcpRunTaskSummary, o1: IpekMcpRunTaskSummary): Int {
        val comparatorRes = comparator.compare(o, o1)
        if (comparatorRes != 0) return comparatorRes
        return compareValues(o1.updatedAt, o.updatedAt)
    }
}
