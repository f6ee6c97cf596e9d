/*
 * Returns a file's text, or an empty string when the path is not a regular file.
 */
package com.quameren.desktop.mcp

import java.io.File

private suspend fun existingContent(file: File): String =
    if (file.isFile) {
        file.readText()
    } else {
        ""
    }
