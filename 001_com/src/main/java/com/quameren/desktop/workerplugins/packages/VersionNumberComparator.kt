/*
 * Orders worker plugin version entries by versionNumber in its natural ascending order, handing
 * the comparison to compareValues.
 */
package com.quameren.desktop.workerplugins.packages

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class VersionNumberComparator : Comparator<WorkerPluginVersionInfo> {
    override fun compare(
        left: WorkerPluginVersionInfo,
        right: WorkerPluginVersionInfo,
    ): Int = compareValues(left.versionNumber, right.versionNumber)
}
