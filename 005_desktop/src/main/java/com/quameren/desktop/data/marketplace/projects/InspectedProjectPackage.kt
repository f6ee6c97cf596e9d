package com.quameren.desktop.data.marketplace.projects

import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManifest
import java.io.File
import kotlin.io.nameWithoutExtension

/**
 * A project package that has been inspected.
 */
data class InspectedProjectPackage(
    /** The package file the package was read from. */
    val file: File,
    val packageSha256: String,
    val manifest: ProjectPackageManifest,
    /** README text, when the package carries one. `null` when absent. */
    val readme: String?,
    val packageBytes: Long,
    val listedEntryBytes: Long,
    /** Worker packages bundled inside the package, parsed from their own manifests. */
    val bundledWorkerManifests: Map<String, WorkerPluginPackageManifest>,
    val needsCatalogVerification: Boolean,
) {
    /** Display name for the trust screen; falls back to the file name without its extension. */
    val displayName: String
        get() = manifest.displayName.ifBlank { file.nameWithoutExtension }

    /** True when [zipPath] is one of this package's entries. */
    fun hasEntry(zipPath: String): Boolean = manifest.entries.any { it.path == zipPath }
}
