/*
 * Holds one find-and-replace edit on source text; by default only one match is replaced.
 */
package com.quameren.desktop.mcp

data class SourceTextEdit(
    val find: String,
    val replace: String,
    val replaceAll: Boolean = false,
)
