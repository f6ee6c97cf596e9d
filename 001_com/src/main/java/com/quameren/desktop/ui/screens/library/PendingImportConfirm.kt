package com.quameren.desktop.ui.screens.library

import java.io.File

/**
 * An import waiting for the user to confirm the versions it drops; equality compares file,
 * displayName and droppedVersions.
 */
internal data class PendingImportConfirm(
    val file: File,
    val displayName: String,
    val droppedVersions: List<Int>,
)
