/*
 * Sorts picker workers newest first by comparing b's updatedAt before a's.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

class RecentlyUpdatedComparator : Comparator<PickerWorker> {
    override fun compare(a: PickerWorker, b: PickerWorker): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
