/*
 * Orders worker plugin versions by ascending version number alone, which is how re-packed library
 * manifests list their kept versions.
 */
package com.quameren.desktop.data.marketplace.projects

import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo

internal class WorkerVersionComparator : Comparator<WorkerPluginVersionInfo> {
    override fun compare(
        left: WorkerPluginVersionInfo,
        right: WorkerPluginVersionInfo,
    ): Int =
        left.versionNumber.compareTo(right.versionNumber)
}
