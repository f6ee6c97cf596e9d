/*
 * Orders catalog entries by display name, ignoring letter case.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.CatalogProjectEntry

/** Sorts catalog projects alphabetically, case-insensitively. */
class ProjectNameComparator : Comparator<CatalogProjectEntry> {
    /**
     * Names that are equal after lowercasing compare as 0, so a stable sort keeps their input
     * order.
     */
    override fun compare(a: CatalogProjectEntry, b: CatalogProjectEntry): Int =
        compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
