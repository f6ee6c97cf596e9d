/*
 * Pairs a package file on disk with the manifest describing it.
 */
package com.quameren.desktop.workerplugins.packages

import java.io.File

data class IndexedWorkerPluginPackage(
    val packageFile: File,
    val manifest: WorkerPluginPackageManifest
)
