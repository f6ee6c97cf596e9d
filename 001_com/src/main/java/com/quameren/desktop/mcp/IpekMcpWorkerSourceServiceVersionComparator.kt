/*
 * Orders worker plugin version records ascending by their versionNumber.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo

private class IpekMcpWorkerSourceServiceVersionComparator : Comparator<WorkerPluginVersionInfo> {
    /**
     * compareValues ranks a null versionNumber before any non-null one, and two nulls compare as
     * equal.
     */
    override fun compare(
        left: WorkerPluginVersionInfo,
        right: WorkerPluginVersionInfo,
    ): Int = compareValues(left.versionNumber, right.versionNumber)
}
