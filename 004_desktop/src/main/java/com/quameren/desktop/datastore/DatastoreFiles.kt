package com.quameren.desktop.datastore

import java.io.File

/** Returns the length of this file, or 0 if it does not exist or cannot be read. */
internal fun File.lengthOrZero(): Long {
    // runCatching also covers a security exception from exists() or length().
    return runCatching { if (exists()) length() else 0L }.getOrDefault(0L)
}

/** True when this error's message points to a closed or corrupt Project DB. */
internal fun Throwable.isCorruptionError(): Boolean {
    // A null message matches nothing. Matching is case-insensitive on substrings.
    val message = message.orEmpty().lowercase()
    return "database is closed" in message ||
        "connection is closed" in message ||
        "malformed" in message ||
        "disk image" in message ||
        "corrupt" in message
}
