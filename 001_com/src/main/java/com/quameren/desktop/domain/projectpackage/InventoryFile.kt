package com.quameren.desktop.domain.projectpackage

/**
 * One file (or directory-as-one row) listed under a workflow's files in a
 * project inventory. A directory is a single row carrying a file count rather
 * than one row per contained file.
 *
 * @property fileCount Total files a directory row covers; `1` by default for a
 *   single file.
 */
data class InventoryFile(
    val packagePath: String,
    val bytes: Long,
    val fileCount: Int = 1,
)
