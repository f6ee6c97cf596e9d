package com.quameren.desktop.data.marketplace.workflows

/**
 * One sample input to bundle: [sourceAbsolutePath] is the local file, [packagePath] its path
 * inside the package.
 */
data class SampleFileEntry(
    val sourceAbsolutePath: String,
    val packagePath: String,
    val isFolder: Boolean,
)
