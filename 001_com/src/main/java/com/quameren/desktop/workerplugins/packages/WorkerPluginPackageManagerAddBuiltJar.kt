/*
 * Stores a freshly built worker JAR as a new or replacement version inside a plugin's package,
 * together with its source, Gradle script, build log and optional README. After validating the JAR
 * and resolving the canonical plugin id, it computes the storage paths, then under
 * packageWriteMutex reads the existing package manifest, builds the version entry, merges or
 * creates the manifest and rewrites the package in one call. Provenance and the library-change
 * signal follow only after the lock is released, and the new version entry is returned.
 */
package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.ui.screens.workerdesigner.BuildPipelineUtils
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.models.WorkerPluginJarManifest
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import java.io.File

internal suspend fun WorkerPluginPackageManager.addBuiltJarVersion(
    jarFile: File,
    pluginId: String,
    versionNumber: Int,
    pluginCode: String,
    changelog: String,
    displayName: String,
    buildGradleCode: String,
    buildLog: String,
    readme: String
): WorkerPluginVersionInfo {
    // A missing JAR or a directory throws IllegalArgumentException before any lock is taken or
    // anything is written.
    require(jarFile.exists() && jarFile.isFile) {
        "Built JAR does not exist: ${jarFile.absolutePath}"
    }
    // The canonical id, not the raw pluginId, drives the catalog check, the package file and
    // provenance.
    val canonicalPluginId = WorkerIdResolver.canonicalPluginId(pluginId)
    requireNotCatalogWorker(canonicalPluginId)
    val packageFile = packageFileFor(canonicalPluginId)
    // getOrNull means an unreadable JAR manifest does not abort the add; sdkVersion and
    // usesDatastore are then null.
    val manifest: WorkerPluginJarManifest? = manifestReader.readManifest(jarFile).getOrNull()
    // One timestamp is shared by builtAt, the generatedAt fallback and the manifest's createdAt
    // and updatedAt.
    val now = System.currentTimeMillis()
    val versionDirPath = versionDir(versionNumber)
    val sourcePath = "$versionDirPath/source/src/main/kotlin/Plugin.kt"
    val buildGradlePath = "$versionDirPath/source/build.gradle.kts"
    val jarStoragePath = "$versionDirPath/worker.jar"
    val buildLogPath = "$versionDirPath/build-log.txt"

    val addedVersion = packageWriteMutex.withLock {
        // The package manifest is read inside the lock, so the read, merge and rewrite are not
        // interleaved with another holder of the same mutex.
        val existingManifest = readManifest(packageFile)
        // Rebuilding an existing version, say 3, keeps that entry's generatedAt and only sets
        // builtAt to now; a new version uses now for both.
        val versionInfo = WorkerPluginVersionInfo(
            versionNumber = versionNumber,
            status = WorkerPluginVersionStatus.BUILT,
            generatedAt = existingManifest?.versions
                ?.firstOrNull { it.versionNumber == versionNumber }
                ?.generatedAt ?: now,
            builtAt = now,
            sdkVersion = manifest?.sdkVersion,
            changelog = changelog,
            codeHash = sha256(pluginCode),
            sourcePath = sourcePath,
            buildGradlePath = buildGradlePath,
            jarPath = jarStoragePath,
            buildLogPath = buildLogPath,
            usesDatastore = manifest?.usesDatastore
        )
        val descriptor = BuildPipelineUtils.parsePluginDescriptor(pluginCode)
        // These fallbacks apply only when no manifest exists yet: a blank category becomes
        // "General", and a blank icon or color becomes null.
        val descriptorCategory = descriptor.category.takeIf { it.isNotBlank() } ?: "General"
        val descriptorIcon = descriptor.icon.takeIf { it.isNotBlank() }
        val descriptorColor = descriptor.color.takeIf { it.isNotBlank() }

        val nextManifest = existingManifest
            ?.upsertVersion(versionInfo, displayName, now, descriptor)
            ?: WorkerPluginPackageManifest(
                workerPluginId = canonicalPluginId,
                displayName = displayName,
                description = descriptor.description,
                createdAt = now,
                updatedAt = now,
                latestVersion = versionNumber,
                versions = listOf(versionInfo),
                category = descriptorCategory,
                icon = descriptorIcon,
                color = descriptorColor
            )

        val files = mutableMapOf<String, ByteArray>()
        files["manifest.json"] = json.encodeToString(nextManifest)
            .toByteArray(Charsets.UTF_8)
        files[sourcePath] = pluginCode.toByteArray(Charsets.UTF_8)
        files[buildGradlePath] = buildGradleCode.toByteArray(Charsets.UTF_8)
        // The whole JAR is read into memory for the rewrite.
        files[jarStoragePath] = jarFile.readBytes()
        files[buildLogPath] = buildLog.toByteArray(Charsets.UTF_8)
        // A blank readme adds no README.md entry to the map.
        if (readme.isNotBlank()) {
            files["README.md"] = readme.toByteArray(Charsets.UTF_8)
        }
        rewritePackageLocked(packageFile, files)
        versionInfo
    }

    // Provenance is recorded after the package write lock has been released.
    writeProvenanceQuietly(canonicalPluginId, WorkerOrigin.LOCAL)
    signalLibraryChanged()
    return addedVersion
}
