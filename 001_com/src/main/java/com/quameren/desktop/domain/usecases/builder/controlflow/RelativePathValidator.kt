package com.quameren.desktop.domain.usecases.builder.controlflow

import java.io.File

// Accepts only non-blank, '/'-separated relative paths without drive letters, backslashes or "."/".." segments.
fun isSafeRelativePath(path: String): Boolean {
    if (path.isBlank()) return false
    if ('\\' in path) return false
    val file = File(path)
    if (file.isAbsolute) return false
    // isAbsolute depends on the host OS, so "/x" and "C:/x" are rejected here on every platform.
    if (path.startsWith("/") || path.matches(Regex("^[A-Za-z]:[\\\\/].*"))) return false
    val segments = path.split('/')
    return segments.all { it.isNotBlank() && it != "." && it != ".." }
}
