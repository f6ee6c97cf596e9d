package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpToolDefinition
import kotlin.comparisons.compareValues

/** Orders tools by their position in [map]; tools missing from it go last. */
class ToolOrderComparator(private val map: Map<String, Int>) : Comparator<IpekMcpToolDefinition> {
    /**
     * All unlisted tools map to Int.MAX_VALUE and tie with each other, so a stable sort keeps
     * their input order.
     */
    override fun compare(a: IpekMcpToolDefinition, b: IpekMcpToolDefinition): Int =
        compareValues(map[a.name] ?: Int.MAX_VALUE, map[b.name] ?: Int.MAX_VALUE)
}
