/*
 * Orders tool-definition pairs with a supplied comparator and falls back to the tools' names when
 * it reports a tie.
 */
package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpToolDefinition
import kotlin.comparisons.compareValues

class ToolNameFallbackComparator(private val base: Comparator<Pair<IpekMcpToolDefinition, *>>) :
    Comparator<Pair<IpekMcpToolDefinition, *>> {
    override fun compare(a: Pair<IpekMcpToolDefinition, *>, b: Pair<IpekMcpToolDefinition, *>): Int {
        val primary = base.compare(a, b)
        // For example, if base ties tools named "b" and "a", the result is positive, so "a" sorts
        // first.
        return if (primary != 0) primary else compareValues(a.first.name, b.first.name)
    }
}
