/*
 * Writes text to a file, replacing existing content, after creating any missing parent
 * directories.
 */
package com.quameren.desktop.mcp

import java.io.File

internal suspend fun writeSourceFile(
    file: File,
    content: String,
) {
    // A file path with no parent directory skips mkdirs and writes directly.
    file.parentFile?.mkdirs()
    file.writeText(content)
}
