/*
 * Orders WorkerPluginVersionInfo items by versionNumber, ascending.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo

class VersionNumberComparator<T> : Comparator<T> {
    /**
     * The casts are unchecked, so an argument of any other type throws ClassCastException.
     */
    override fun compare(p0: T, p1: T): Int = compareValues(
        (p0 as WorkerPluginVersionInfo).versionNumber,
        (p1 as WorkerPluginVersionInfo).versionNumber
    )
}
