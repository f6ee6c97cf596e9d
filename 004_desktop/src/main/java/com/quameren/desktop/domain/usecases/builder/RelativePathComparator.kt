/*
 * Orders files by their canonical path relative to a fixed root, compared as strings, so a folder
 * hash reads files in the same order wherever the folder sits.
 */
package com.quameren.desktop.domain.usecases.builder

import java.io.File
import java.nio.file.Path
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class RelativePathComparator(private val path: Path) : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(
            path.relativize(a.canonicalFile.toPath()).toString(),
            path.relativize(b.canonicalFile.toPath()).toString(),
        )
}
