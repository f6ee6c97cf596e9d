package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin
import java.io.ByteArrayInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class WorkerPluginPackageManager {

    companion object

    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val bundledInstallMutex = Mutex()
    internal val packageWriteMutex = Mutex()

    internal val json: Json = Json {
        // Unknown keys fail decoding instead of being dropped, and defaults are written so stored
        // manifests carry every field.
        ignoreUnknownKeys = false
        encodeDefaults = true
    }

    suspend fun getPackage(pluginId: String): IndexedWorkerPluginPackage? = withContext<IndexedWorkerPluginPackage?>(ioDispatcher) {
        // Ids that canonicalize to the same value share one package file.
        val file = packageFileFor(WorkerIdResolver.canonicalPluginId(pluginId))
        readManifest(file)?.let { IndexedWorkerPluginPackage(packageFile = file, manifest = it) }
    }

    // Reads plugin ids from the index resource, one per line (blank lines and '#' comments skipped),
    // and installs each bundled package: a fresh copy when none is on disk yet, otherwise the
    // bundled versions are merged into the existing package.
    suspend fun installBundledPackages(
        classLoader: ClassLoader,
        indexResourcePath: String,
    ): List<IndexedWorkerPluginPackage> = withContext<List<IndexedWorkerPluginPackage>>(ioDispatcher) {
        // One install pass at a time, so two passes cannot both find no package and both copy it.
        bundledInstallMutex.withLock {
            val indexStream = classLoader.getResourceAsStream(indexResourcePath) ?: return@withLock emptyList<IndexedWorkerPluginPackage>()
            val entries = indexStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                    .toList()
            }
            buildList {
                entries.forEach { entry ->
                    val resourcePath = bundledPackageResourcePath(indexResourcePath, entry)
                    // An entry with a missing resource or an unreadable manifest is skipped and
                    // does not stop the pass.
                    val bundledBytes = classLoader.getResourceAsStream(resourcePath)?.use { it.readBytes() }
                        ?: return@forEach
                    val bundledManifest = readManifest(bundledBytes) ?: return@forEach
                    val canonicalId = WorkerIdResolver.canonicalPluginId(bundledManifest.workerPluginId)
                    val targetPath = packageFileFor(canonicalId)
                    // This is read before anything is written; null (no file or an unreadable
                    // manifest) makes this a fresh install that overwrites the file.
                    val existing = readManifest(targetPath)
                    val manifest: WorkerPluginPackageManifest
                    if (existing == null) {
                        targetPath.parentFile?.mkdirs()
                        packageWriteMutex.withLock {
                            Files.copy(ByteArrayInputStream(bundledBytes), targetPath.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        }
                        // The byte copy keeps the bundled id, so when that differs from the
                        // canonical id, manifest.json is rewritten to match the file it lives in.
                        if (canonicalId != bundledManifest.workerPluginId) {
                            val cloned = bundledManifest.copy(workerPluginId = canonicalId)
                            val clonedJson = json.encodeToString(cloned).toByteArray(Charsets.UTF_8)
                            rewritePackage(targetPath, mapOf("manifest.json" to clonedJson))
                            manifest = cloned
                        } else {
                            manifest = bundledManifest
                        }
                    } else {
                        val merged = mergeBundledIntoExisting(
                            targetPath,
                            existing,
                            bundledManifest,
                            canonicalId,
                            bundledBytes,
                        ) ?: return@forEach
                        manifest = merged
                    }
                    writeProvenanceQuietly(canonicalId, WorkerOrigin.CATALOG)
                    val newVersions = bundledManifest.versions
                        .filter { it.status == WorkerPluginVersionStatus.BUILT }
                        .map { it.versionNumber }
                        .filter { existing == null || it > existing.latestVersion }
                    if (newVersions.isNotEmpty()) {
                        recordCatalogVersionsQuietly(canonicalId, newVersions)
                    }
                    add(IndexedWorkerPluginPackage(packageFile = targetPath, manifest = manifest))
                }
            }
        }
    }

}
