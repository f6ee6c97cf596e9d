/*
 * Orders tool-definition pairs with a supplied comparator. When that comparator reports a tie, the
 * tie is broken by the category that IpekMcpAgentGuide.categoryFor gives each tool's name.
 */
package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpAgentGuide
import com.quameren.desktop.mcp.IpekMcpToolDefinition
import kotlin.comparisons.compareValues

class CategoryFallbackComparator(private val base: Comparator<Pair<IpekMcpToolDefinition, *>>) :
    Comparator<Pair<IpekMcpToolDefinition, *>> {
    override fun compare(a: Pair<IpekMcpToolDefinition, *>, b: Pair<IpekMcpToolDefinition, *>): Int {
        val primary = base.compare(a, b)
        // Only a nonzero base result is returned as is; on a tie, compareValues puts a null
        // category before any non-null one.
        return if (primary != 0) primary else compareValues(
            IpekMcpAgentGuide.categoryFor(a.first.name),
            IpekMcpAgentGuide.categoryFor(b.first.name)
        )
    }
}
