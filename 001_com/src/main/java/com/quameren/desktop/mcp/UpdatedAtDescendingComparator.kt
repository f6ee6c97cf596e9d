/*
 * Orders worker task summaries newest first by update time.
 */
package com.quameren.desktop.mcp

class UpdatedAtDescendingComparator : Comparator<IpekMcpWorkerTaskSummary> {
    override fun compare(first: IpekMcpWorkerTaskSummary, second: IpekMcpWorkerTaskSummary): Int {
        // The arguments are swapped, so a later updatedAt sorts ahead of an earlier one.
        return compareValues(second.updatedAt, first.updatedAt)
    }
}
