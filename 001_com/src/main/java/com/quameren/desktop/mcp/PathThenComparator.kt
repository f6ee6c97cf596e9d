/*
 * Adds a path tiebreak to another comparator, consulted only when the wrapped one returns 0.
 */
package com.quameren.desktop.mcp

class PathThenComparator(
    private val previous: Comparator<IpekMcpSourceFileInfo>
) : Comparator<IpekMcpSourceFileInfo> {
    override fun compare(first: IpekMcpSourceFileInfo, second: IpekMcpSourceFileInfo): Int {
        return when (val compare = previous.compare(first, second)) {
            // E.g. two directories tie at 0 under the wrapped order, so "a/b" then sorts before
            // "a/c".
            0 -> compareValues(first.path, second.path)
            else -> compare
        }
    }
}
