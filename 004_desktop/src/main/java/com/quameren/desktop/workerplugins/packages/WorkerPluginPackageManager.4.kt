package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.ui.screens.workerdesigner.BuildPipelineUtils
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal const val MANIFEST_ENTRY = "manifest.json"

class WorkerPluginPackageManager(
    private val ioDispatcher: CoroutineDispatcher,
    internal val json: Json
) {
    internal val packageWriteMutex = Mutex()

    companion object

    suspend fun extractJar(source: String, versionNumber: Int): File = withContext(ioDispatcher) {
        val packageFile = packageFileFor(WorkerIdResolver.canonicalPluginId(source))
        // Reads take the same lock as the rewrites in backfillPresentationMetadata and
        // mergeDownloadedVersion, so they never open a package while it is being rewritten.
        packageWriteMutex.withLock {
            if (!packageFile.exists()) {
                throw IllegalStateException("Worker package does not exist: ${source}")
            }
            requirePackageWithinCaps(packageFile)
            val manifest = readManifest(packageFile)
                ?: error("Worker package is missing a manifest.")
            // An unknown version number quietly falls back to the current file instead of failing.
            val fileName = manifest.versions.firstOrNull { it.versionNumber == versionNumber }?.fileName
                ?: manifest.currentFileName
            // The caller owns the returned temp file; nothing here deletes it.
            val extractedFile = File.createTempFile("ipek-extracted-", ".jar")
            ZipFile(packageFile).use { zipFile ->
                val entry = zipFile.getEntry(fileName)
                    ?: error("Worker package is missing ${fileName}.")
                extractedFile.outputStream().use { output ->
                    zipFile.getInputStream(entry).use { input ->
                        input.copyTo(output)
                    }
                }
            }
            extractedFile
        }
    }

    suspend fun extractPackageForInspection(source: String): File = withContext(ioDispatcher) {
        val packageFile = packageFileFor(WorkerIdResolver.canonicalPluginId(source))
        packageWriteMutex.withLock {
            if (!packageFile.exists()) {
                throw IllegalStateException("Worker package does not exist: ${source}")
            }
            requirePackageWithinCaps(packageFile)
            val manifest = readManifest(packageFile)
                ?: error("Worker package is missing a manifest.")
            val extractedFile = File.createTempFile("ipek-inspection-", ".ipk")
            ZipFile(packageFile).use { zipFile ->
                ZipOutputStream(extractedFile.outputStream().buffered()).use { output ->
                    val sourceEntries = listOf(
                        "source/${manifest.sourceFileName}",
                        "source/worker-plugin-identity.json",
                        "source/worker-plugin-model.json"
                    )
                    // Entries the package lacks are skipped, so the inspection copy may hold fewer
                    // than three entries, or none.
                    sourceEntries.forEach { entryName ->
                        zipFile.getEntry(entryName)?.let { entry ->
                            output.putNextEntry(ZipEntry(entry.name))
                            zipFile.getInputStream(entry).use { input ->
                                input.copyTo(output)
                            }
                            output.closeEntry()
                        }
                    }
                }
            }
            extractedFile
        }
    }

    suspend fun readVersionSource(packageFileName: String, versionNumber: Int): WorkerPluginVersionSource =
        withContext(ioDispatcher) {
            val packageFile = packageFileFor(WorkerIdResolver.canonicalPluginId(packageFileName))
            packageWriteMutex.withLock {
                if (!packageFile.exists()) {
                    error("Worker package does not exist: ${packageFileName}")
                }
                requirePackageWithinCaps(packageFile)
                val manifest = readManifest(packageFile)
                    ?: error("Worker package is missing a manifest.")
                val sourcePath = manifest.versions
                    .firstOrNull { it.versionNumber == versionNumber }
                    ?.sourcePath
                requireNotNull(sourcePath) {
                    "Worker version source is missing."
                }
                val sourceText = ZipFile(packageFile).use { zipFile ->
                    zipFile.getEntry(sourcePath)?.let { entry -> zipFile.readTextEntry(entry) }
                }
                // A version with no sourcePath and a sourcePath with no zip entry both give the
                // same message.
                requireNotNull(sourceText) {
                    "Worker version source is missing."
                }
                WorkerPluginVersionSource(
                    packageFileName = packageFileName,
                    versionNumber = versionNumber,
                    sourcePath = sourcePath,
                    sourceText = sourceText
                )
            }
        }

    // Fills blank presentation fields (a "General" category counts as unset) from the plugin
    // descriptor of each package's newest version; returns the ids of the packages that changed.
    suspend fun backfillPresentationMetadata(): List<String> = withContext(ioDispatcher) {
        val updatedPluginIds = mutableListOf<String>()
        // listFiles returns null when the directory is missing or unreadable, which becomes an
        // empty list.
        val packageFiles = workerLibraryDir.listFiles { file ->
            file.isFile && file.extension.equals("ipek", ignoreCase = true)
        }?.toList().orEmpty()
        packageFiles.forEach { file ->
            runCatching {
                // The lock is taken per package, not for the whole loop, so other operations can
                // run between packages.
                packageWriteMutex.withLock {
                    val manifest = readManifest(file) ?: return@withLock null
                    val descriptionMissing = manifest.description.isBlank()
                    // "General" counts as unset so that a descriptor can replace it.
                    val categoryMissing = manifest.category.isBlank() || manifest.category == "General"
                    val iconMissing = manifest.icon.isNullOrBlank()
                    val colorMissing = manifest.color.isNullOrBlank()
                    if (!descriptionMissing && !categoryMissing && !iconMissing && !colorMissing) {
                        return@withLock null
                    }
                    val sourcePath = manifest.versions.maxByOrNull { it.versionNumber }?.sourcePath
                        ?: return@withLock null
                    // The caps check only runs once a rewrite is possible; packages that need
                    // nothing are never checked.
                    requirePackageWithinCaps(file)
                    val sourceText = ZipFile(file).use { zipFile ->
                        zipFile.getEntry(sourcePath)?.let { entry -> zipFile.readTextEntry(entry) }
                    } ?: return@withLock null
                    val descriptor = BuildPipelineUtils.parsePluginDescriptor(sourceText)
                    val updatedManifest = manifest.copy(
                        description = if (descriptionMissing) {
                            // A blank descriptor value keeps the old value, so the field stays
                            // missing and is retried on the next run.
                            descriptor.description.ifBlank { manifest.description }
                        } else {
                            manifest.description
                        },
                        category = if (categoryMissing) {
                            descriptor.category.ifBlank { manifest.category }
                        } else {
                            manifest.category
                        },
                        icon = if (iconMissing) {
                            // ifBlank { null } turns a blank descriptor icon into null, so the
                            // manifest icon is kept.
                            descriptor.icon.ifBlank { null } ?: manifest.icon
                        } else {
                            manifest.icon
                        },
                        color = if (colorMissing) {
                            descriptor.color.ifBlank { null } ?: manifest.color
                        } else {
                            manifest.color
                        }
                    )
                    // This skips the rewrite when the descriptor added nothing, for example when
                    // both sides are blank.
                    if (updatedManifest == manifest) {
                        null
                    } else {
                        val bytes = json.encodeToString(updatedManifest).toByteArray(Charsets.UTF_8)
                        rewritePackageLocked(file, mapOf(MANIFEST_ENTRY to bytes))
                        manifest.workerPluginId
                    }
                }
            }.getOrNull()?.let { pluginId ->
                updatedPluginIds.add(pluginId)
            }
        }
        // The library change is signalled once after the loop, and only if at least one package
        // changed.
        if (updatedPluginIds.isNotEmpty()) {
            signalLibraryChanged()
        }
        updatedPluginIds
    }

    suspend fun readPackageReadme(pluginId: String): String? = withContext(ioDispatcher) {
        val packageFile = packageFileFor(WorkerIdResolver.canonicalPluginId(pluginId))
        if (!packageFile.exists()) {
            return@withContext null
        }
        // Cap violations and unreadable zips are reported as "no readme", the same as a missing
        // entry.
        runCatching {
            requirePackageWithinCaps(packageFile)
            ZipFile(packageFile).use { zipFile ->
                zipFile.getEntry("README.md")?.let { entry -> zipFile.readTextEntry(entry) }
            }
        }.getOrNull()
    }

    suspend fun mergeDownloadedVersion(downloadedPackage: File): MergeVersionResult = withContext(ioDispatcher) {
        requirePackageWithinCaps(downloadedPackage)
        val downloaded = readManifest(downloadedPackage)
            ?: error("Downloaded worker package is missing a manifest.")
        // The target file comes from the id in the downloaded manifest, not from the downloaded
        // file's name.
        val packageFile = packageFileFor(WorkerIdResolver.canonicalPluginId(downloaded.workerPluginId))
        packageWriteMutex.withLock {
            if (packageFile.exists()) {
                // Every non-directory entry of the download, including its manifest, is read into
                // memory and handed to the rewrite.
                val entries = ZipFile(downloadedPackage).use { zipFile ->
                    zipFile.entries().asSequence()
                        .filterNot { it.isDirectory }
                        .associate { entry ->
                            entry.name to zipFile.getInputStream(entry).use { it.readBytes() }
                        }
                }
                rewritePackageLocked(packageFile, entries)
            } else {
                // copyTo without overwrite throws if the target exists. Under the lock, the exists
                // check above and this copy cannot interleave with another holder.
                downloadedPackage.copyTo(packageFile)
            }
        }
        MergeVersionResult(
            packageFileName = packageFile.name,
            versionNumber = downloaded.currentVersionNumber,
            deviceName = downloadedPackage.nameWithoutExtension
        )
    }
}
