/*
 * Orders files by their name alone, comparing strings case-sensitively, so folder copies visit
 * children in a repeatable order.
 */
package com.quameren.desktop.domain.usecases.builder

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
