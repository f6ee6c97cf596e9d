package com.quameren.desktop.plan

import java.io.File

/** Reads the usable bytes of [file], or null when it is missing, doesn't exist, or reading it
 * throws. */
internal class FreeDiskSpaceProbe(private val file: File?) {
    suspend fun runUsableSpace(): Long? {
        val existing = file?.takeIf { it.exists() } ?: return null
        // If reading the space throws, the result is null, the same as for a missing file.
        return runCatching { existing.usableSpace }.getOrNull()
    }
}
