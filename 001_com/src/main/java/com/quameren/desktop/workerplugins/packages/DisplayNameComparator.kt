/*
 * Orders indexed worker plugin packages by manifest display name. Both names are lowercased before
 * compareValues, so letter case does not affect the order.
 */
package com.quameren.desktop.workerplugins.packages

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class DisplayNameComparator : Comparator<IndexedWorkerPluginPackage> {
    override fun compare(
        left: IndexedWorkerPluginPackage,
        right: IndexedWorkerPluginPackage,
    ): Int = compareValues(
        left.manifest.displayName.lowercase(),
        right.manifest.displayName.lowercase(),
    )
}
