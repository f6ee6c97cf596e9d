/*
 * Validates a .ipek worker package before import and reports which installed versions the import
 * would drop. The checks run in order: the file exists, has the extension, passes
 * requirePackageWithinCaps, yields a manifest, is not refused by appVersionRefusal, and has a
 * canonical id that is not reserved. Any failed check throws. The version numbers in the incoming
 * manifest are then compared with those of the package stored under that id.
 */
package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.io.File

internal suspend fun WorkerPluginPackageManager.inspectImport(sourceFile: File): ImportInspection {
    require(sourceFile.exists() && sourceFile.isFile) { "Worker package does not exist: ${sourceFile.absolutePath}" }
    require(sourceFile.extension.equals("ipek", ignoreCase = true)) { "Expected .ipek worker package" }
    requirePackageWithinCaps(sourceFile)
    val incoming = checkNotNull(readManifest(sourceFile)) { "Worker package is missing manifest.json" }
    appVersionRefusal(incoming)?.let { throw IllegalStateException(it) }
    val workerId = WorkerIdResolver.canonicalPluginId(incoming.workerPluginId)
    check(!isReservedVendorId(workerId)) {
        "\"${incoming.displayName}\" claims the reserved Solvane id '$workerId'. " +
            "Solvane-published workers install from the Marketplace, not from files."
    }
    // The manifest is null when no package is stored for this id, which leaves the dropped list
    // empty.
    val existing = readManifest(packageFileFor(workerId))
    val incomingNumbers = incoming.versions.map(WorkerPluginVersionInfo::versionNumber).toSet()
    // Versions already installed locally that the incoming package does not carry.
    val newVersions = existing?.versions.orEmpty()
        .map(WorkerPluginVersionInfo::versionNumber)
        .filterNot(incomingNumbers::contains)
        .sorted()
    return ImportInspection(
        canonicalPluginId = workerId,
        displayName = incoming.displayName,
        droppedVersions = newVersions,
    )
}
