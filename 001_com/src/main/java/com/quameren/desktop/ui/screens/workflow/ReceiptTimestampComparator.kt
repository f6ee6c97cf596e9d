/*
 * Sorts change records by descending at value.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.datastore.ChangeRecord

/** Newest first by timestamp. */
internal class ReceiptTimestampComparator : Comparator<ChangeRecord> {
    /**
     * Swapped arguments reverse natural order: at 9 sorts before at 5.
     */
    override fun compare(a: ChangeRecord, b: ChangeRecord): Int =
        compareValues(b.at, a.at)
}
