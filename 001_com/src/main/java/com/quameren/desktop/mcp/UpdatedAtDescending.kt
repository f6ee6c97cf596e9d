/*
 * Orders run task summaries newest first by comparing updatedAt in swapped order.
 */
package com.quameren.desktop.mcp

internal class UpdatedAtDescending : Comparator<IpekMcpRunTaskSummary> {
    override fun compare(a: IpekMcpRunTaskSummary, b: IpekMcpRunTaskSummary): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
