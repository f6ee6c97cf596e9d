package com.quameren.desktop.ui.screens.library

import java.io.File

/**
 * Visible only within this file; equality compares file, displayName and droppedVersions.
 */
private data class PendingImportConfirm(
    val file: File,
    val displayName: String,
    val droppedVersions: List<Int>,
)
