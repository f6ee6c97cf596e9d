/*
 * Names a plugin, its source package file and the integer versions to keep.
 */
package com.quameren.desktop.data.marketplace.projects

import java.io.File

data class DraftWorker(
    val pluginId: String,
    val sourcePackage: File,
    val keepVersions: Set<Int>,
)
