package com.quameren.desktop.data.marketplace.workflows

/** A file or folder copied into an export: where it is on disk and where it goes in the archive. */
data class ExportFileEntry(
    val sourcePath: String,
    val archivePath: String,
    val isDirectory: Boolean,
)
