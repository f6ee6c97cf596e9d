/*
 * Names which edit failed and how many matches it found; callers catching IllegalArgumentException
 * also catch it.
 */
package com.quameren.desktop.mcp

class SourceTextEditException(
    message: String,
    val failedEditIndex: Int,
    val matchCount: Int,
) : IllegalArgumentException(message)
