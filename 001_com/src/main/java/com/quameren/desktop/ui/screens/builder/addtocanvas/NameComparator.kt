/*
 * Orders picker workers by display name, comparing lowercased copies so case is ignored.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

class NameComparator : Comparator<PickerWorker> {
    override fun compare(a: PickerWorker, b: PickerWorker): Int =
        compareValues(a.displayName.lowercase(), b.displayName.lowercase())
}
