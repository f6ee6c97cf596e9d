package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.compat.CompatibilityChecker
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.data.marketplace.projects.ProjectBundleHasher
import com.quameren.desktop.ui.screens.workerdesigner.BuildPipelineUtils
import com.quameren.desktop.workerplugins.identity.CatalogWorkerReadOnlyException
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.loader.JarManifestReader
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceRecord
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.LinkedHashSet
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Second copy, kept out of the build for good: these members came with the pieces of
// WorkerPluginPackageManager but are written against another package model (source refs, package
// records). The built copies of the same operations are the 001 files InspectImport.kt,
// MarkVersionBuildFailed.kt, WorkerPluginPackageManagerAddBuiltJar.kt, RunExtractJar.kt,
// RunExtractPackageForInspection.kt, VersionSourceReader.kt and DownloadedVersionMerge.kt, which
// WorkerPluginPackageManager calls.
class WorkerPluginPackageManagerSecondCopy {

    /**
     * Inspects an import candidate the same way [copyPackageIntoLibrary] would, but WITHOUT
     * mutating the library. Returns null when the package does not validate.
     */
    suspend fun inspectImport(packageFile: File): ImportInspection? = withContext(ioDispatcher) {
        // Null means the package did not validate. copyPackageIntoLibrary's `!is Valid` check
        // treats null as a rejection too.
        validatedImportFor(packageFile)?.let { ImportInspection.Valid(it.toIndexedPackage()) }
    }

    /**
     * Creates one draft built version for a WorkerPlugin package and stores its source snapshot.
     */
    suspend fun createDraftVersion(
        workerId: String,
        sourceType: String,
        repositoryUrl: String,
        branch: String,
        buildCommand: String,
        versionNumber: Int? = null,
        notes: String = "",
    ): WorkerPluginVersionInfo? = withContext(ioDispatcher) {
        // NonCancellable lets the read-modify-commit finish once started, even if the caller is
        // cancelled. Callers may therefore wait on it after cancelling.
        withContext(NonCancellable) {
            bundledInstallMutex.withLock {
                withPackageMutation(workerId) {
                    val packageFile = packageFileFor(workerId)
                    // The elvis applies to the whole if expression. A package file that exists but
                    // cannot be read therefore also gets a fresh record, just as a missing file
                    // does.
                    val source = if (packageFile.exists()) {
                        readPackageCurrent(packageFile)
                    } else {
                        null
                    } ?: run {
                        val now = System.currentTimeMillis()
                        WorkerPluginPackageRecord(
                            workerId = workerId,
                            displayName = workerId,
                            sourceType = sourceType,
                            sourceRef = WorkerPluginSourceRef(
                                type = sourceType,
                                repositoryUrl = repositoryUrl,
                                branch = branch,
                                buildCommand = buildCommand,
                            ),
                            createdAt = now,
                            updatedAt = now,
                        )
                    }
                    val now = System.currentTimeMillis()
                    val finalVersion =
                        WorkerPluginVersionInfo(
                            versionNumber = versionNumber ?: (source.latestVersion + 1),
                            createdAt = now,
                            sourceSnapshot = WorkerPluginSourceRef(
                                type = sourceType,
                                repositoryUrl = repositoryUrl,
                                branch = branch,
                                buildCommand = buildCommand,
                            ),
                            notes = notes,
                        )
                    val manifest =
                        source.copy(
                            updatedAt = now,
                            latestVersion = maxOf(source.latestVersion, finalVersion.versionNumber),
                            versions = (source.versions.filterNot { it.versionNumber == finalVersion.versionNumber } + finalVersion)
                                .sortedBy { it.versionNumber },
                        )
                    commitManifestMutation(
                        packageFile = packageFile,
                        currentManifest = source,
                        replacementManifest = manifest,
                        additionalEntries = emptyMap(),
                        deleteFilesWithSanitizedNames = emptySet(),
                        signalLibraryChange = true,
                    )
                    finalVersion
                }
            }
        }
    }

    /**
     * This records FAILED as a terminal status without new capabilities. The caller receives null
     * if the update does not apply.
     */
    suspend fun markVersionBuildFailed(
        workerId: String,
        versionNumber: Int,
        message: String,
    ): WorkerPluginVersionInfo? = withContext(ioDispatcher) {
        bundledInstallMutex.withLock {
            withPackageMutation(workerId) {
                updateVersionTerminalStatus(
                    workerId = workerId,
                    versionNumber = versionNumber,
                    status = WorkerPluginVersionStatus.FAILED,
                    message = message,
                    capabilities = null,
                    expireDownload = false,
                )
            }
        }
    }

    /**
     * Adds one completed manual/newly built/selected build artifact to an existing or new WorkerPlugin package.
     */
    suspend fun addBuiltJar(
        workerId: String,
        displayName: String,
        version: Int,
        sourceJar: File,
        preferredEntryName: String,
        sourceType: String,
        repositoryUrl: String,
        branch: String = "",
        buildCommand: String = "",
    ): WorkerPluginVersionInfo? = withContext(ioDispatcher) {
        withContext(NonCancellable) {
            bundledInstallMutex.withLock {
                withPackageMutation(workerId) {
                    // A missing JAR fails with IllegalArgumentException before any package state
                    // is read or written.
                    require(sourceJar.exists()) {
                        "WorkerPlugin JAR not found for version persistence: ${sourceJar.absolutePath}"
                    }

                    val packageFile = packageFileFor(workerId)
                    val currentPackage = if (packageFile.exists()) {
                        readPackageCurrent(packageFile)
                    } else {
                        null
                    }
                    // A readable package yields a record. Reaching here with the file present
                    // means it could not be read, and the build refuses to write over it.
                    if (currentPackage == null && packageFile.exists()) {
                        error("WorkerPlugin package already exists: $workerId")
                    }
                    // An existing version entry is reused only when it is the latest one.
                    // Re-adding an older number builds a new entry, which then replaces the old
                    // one by number in the merge below.
                    val targetVersionInfo = if (
                        currentPackage != null &&
                        version == currentPackage.latestVersion
                    ) {
                        currentPackage.versions.firstOrNull { it.versionNumber == version }
                    } else {
                        null
                    }
                    val displayPath = targetVersionInfo?.jarPath
                        ?: "${versionDir(version)}/${sanitizeFileName(preferredEntryName)}"

                    val now = System.currentTimeMillis()
                    val finalVersion =
                        targetVersionInfo?.copy(
                            status = WorkerPluginVersionStatus.READY,
                            jarPath = displayPath,
                            buildLog = "",
                            isDownloaded = true,
                            sourceSnapshot = targetVersionInfo.sourceSnapshot.copy(
                                type = sourceType,
                                repositoryUrl = repositoryUrl,
                                branch = branch,
                                buildCommand = targetVersionInfo.sourceSnapshot.buildCommand.ifBlank {
                                    // The existing snapshot's build command is kept when
                                    // non-blank. Otherwise the new buildCommand is used, and when
                                    // that is blank too, preferredEntryName.
                                    buildCommand.ifBlank { preferredEntryName }
                                },
                            ),
                        ) ?: WorkerPluginVersionInfo(
                            versionNumber = version,
                            status = WorkerPluginVersionStatus.READY,
                            jarPath = displayPath,
                            createdAt = now,
                            isDownloaded = true,
                            sourceSnapshot = WorkerPluginSourceRef(
                                type = sourceType,
                                repositoryUrl = repositoryUrl,
                                branch = branch,
                                buildCommand = buildCommand.ifBlank { preferredEntryName },
                            ),
                        )

                    val manifest = currentPackage?.let { existing ->
                        val existingVersions = existing.versions.toMutableList()
                        val versionInfo =
                            finalVersion
                        var replaced = false
                        // An entry with the same versionNumber is replaced in place. Otherwise the
                        // new entry is appended, and the list is sorted afterwards.
                        val mergedVersions = existingVersions.map { item ->
                            if (item.versionNumber == version) {
                                replaced = true
                                versionInfo
                            } else {
                                item
                            }
                        }.let { mappedVersions ->
                            if (replaced) {
                                mappedVersions
                            } else {
                                mappedVersions + versionInfo
                            }
                        }
                        // maxOf keeps latestVersion from dropping when an older version is
                        // rebuilt.
                        existing.copy(
                            updatedAt = now,
                            displayName = displayName,
                            latestVersion = maxOf(existing.latestVersion, version),
                            sourceType = sourceType,
                            repositoryUrl = repositoryUrl,
                            branch = branch,
                            buildCommand = buildCommand,
                            versions = mergedVersions.sortedBy { it.versionNumber },
                        )
                    } ?: WorkerPluginPackageFactory.create(
                        workerId = workerId,
                        displayName = displayName,
                        sourceType = sourceType,
                        repositoryUrl = repositoryUrl,
                        branch = branch,
                        buildCommand = buildCommand,
                        version = finalVersion,
                    )

                    val additionalEntries = buildMap {
                        // The whole JAR is read into memory and stored under displayPath, the same
                        // path recorded in the version's jarPath.
                        put(displayPath, sourceJar.readBytes())
                    }
                    val newDisplayPath = finalVersion.jarPath
                    // A stale path only arises when a replaced older entry had a different
                    // jarPath. A reused latest entry keeps its path, so nothing is deleted for it.
                    val stalePath = currentPackage?.versions
                        ?.firstOrNull { it.versionNumber == version }
                        ?.jarPath
                        ?.takeIf { it.isNotBlank() && it != newDisplayPath }
                    val deletePaths = buildSet {
                        // Deletion works by sanitized file name, not full path. For example, a
                        // stale "<versionDir>/old.jar" queues sanitizeFileName("old.jar").
                        stalePath?.let { add(sanitizeFileName(it.substringAfterLast("/"))) }
                    }

                    commitManifestMutation(
                        packageFile = packageFile,
                        currentManifest = currentPackage,
                        replacementManifest = manifest,
                        additionalEntries = additionalEntries,
                        deleteFilesWithSanitizedNames = deletePaths,
                        signalLibraryChange = true,
                    )
                    finalVersion
                }
            }
        }
    }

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
