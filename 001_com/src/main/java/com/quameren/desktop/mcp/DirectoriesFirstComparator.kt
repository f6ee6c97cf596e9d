/*
 * Sorts file entries so directories come ahead of all other types.
 */
package com.quameren.desktop.mcp

class DirectoriesFirstComparator : Comparator<IpekMcpSourceFileInfo> {
    override fun compare(first: IpekMcpSourceFileInfo, second: IpekMcpSourceFileInfo): Int {
        // false sorts before true, so a directory ranks first; two entries of matching kind return
        // 0.
        return compareValues(
            first.type != "directory",
            second.type != "directory"
        )
    }
}
