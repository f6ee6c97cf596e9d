/*
 * Measures how many bytes a file or directory tree takes up, and formats byte sizes and item
 * counts as short display strings.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale

/**
 * A missing path gives 0. A directory is walked at most 64 levels deep without following links,
 * and skips entries it cannot read. Any exception from the walk is swallowed, so the total
 * gathered so far is returned.
 */
internal fun measureSize(target: File): Long {
    if (!target.exists()) return 0L
    if (target.isFile) return target.length()
    var totalBytes = 0L
    var visitedEntries = 0
    runCatching {
        Files.walkFileTree(target.toPath(), emptySet(), 64, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                visitedEntries++
                if (attrs.isRegularFile) totalBytes += attrs.size()
                return if (visitedEntries >= 200_000) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
            }

            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
    }
    return totalBytes
}

internal fun formatBytes(bytes: Long): String = when {
    // 1_610_612_736 bytes gives "1.5 GB". The decimal separator follows the default locale,
    // whereas formatCount pins Locale.US.
    bytes >= 1_073_741_824 -> "${"%.1f".format(bytes / 1_073_741_824.0)} GB"
    bytes >= 1_048_576 -> "${"%.1f".format(bytes / 1_048_576.0)} MB"
    bytes >= 1_024 -> "${"%.1f".format(bytes / 1_024.0)} KB"
    else -> "$bytes B"
}

/**
 * 1234567 gives "1,234,567".
 */
internal fun formatCount(count: Int): String = String.format(Locale.US, "%,d", count)
