package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class WorkerPluginPackageManager {
    companion object

    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val json: Json = Json {
        ignoreUnknownKeys = true
        // Manifests written here include fields still at their default values.
        encodeDefaults = true
        prettyPrint = true
    }
    /**
     * Lock order is bundledInstallMutex first, then packageWriteMutex, as the legacy migration
     * does. Taking them in the other order elsewhere risks a deadlock.
     */
    private val bundledInstallMutex: Mutex = Mutex()
    private val packageWriteMutex: Mutex = Mutex()

    /**
     * Moves a validated package into the indexed library directory.
     */
    suspend fun copyPackageIntoLibrary(
        packageFile: File,
    ): IndexedWorkerPluginPackage? = withContext(ioDispatcher) {
        // The lock spans both inspection and promotion, so another holder of this mutex cannot
        // replace the target between validation and the move. Kotlin's Mutex is not reentrant, so
        // nothing called inside may lock it again.
        bundledInstallMutex.withLock {
            // Only a valid inspection is promoted into the library.
            val inspection = inspectImport(packageFile)
            if (inspection !is ImportInspection.Valid) return@withLock null
            val source = inspection.workerPlugin
            // Failing this check throws inside withLock, which still releases the mutex. The
            // incoming file is left untouched.
            require(source.status.isPromotableToLibrary) {
                "Promoted WorkerPlugin import must be valid or blocked, not ${source.status} (${source.id})"
            }

            val targetFile = packageFileFor(source.id)
            val backupFile = File(targetFile.parentFile, "${targetFile.name}.bak")
            try {
                if (targetFile.exists()) {
                    Files.move(
                        targetFile.toPath(),
                        backupFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
                // If the file system rejects ATOMIC_MOVE, the old target has already been moved to
                // the backup. The fallback's exists check is then usually false, and it only
                // performs the non-atomic move.
                Files.move(packageFile.toPath(), targetFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
                if (backupFile.exists()) {
                    runCatching { backupFile.delete() }
                }
            } catch (atomicFailure: AtomicMoveNotSupportedException) {
                try {
                    if (targetFile.exists()) {
                        Files.move(
                            targetFile.toPath(),
                            backupFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    }
                    Files.move(
                        packageFile.toPath(),
                        targetFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                    if (backupFile.exists()) {
                        runCatching { backupFile.delete() }
                    }
                } catch (copyFailure: Exception) {
                    // The backup is restored only while the target is missing, so a package that
                    // did land is never overwritten by the old one. The incoming file is deleted
                    // on every failure, so a failed import is consumed.
                    if (backupFile.exists() && !targetFile.exists()) {
                        runCatching {
                            Files.move(backupFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        }
                    }
                    packageFile.delete()
                    throw copyFailure
                }
            } catch (moveFailure: Exception) {
                // This catch does not see exceptions rethrown from the sibling catch above. It
                // handles failures of the first backup move or of the atomic move itself.
                if (backupFile.exists() && !targetFile.exists()) {
                    runCatching {
                        Files.move(backupFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
                packageFile.delete()
                throw moveFailure
            }
            // The library-changed signal is sent only after the new package is in place.
            signalLibraryChanged()
            source.toIndexedPackage()
        }
    }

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
     * Re-homes packages stored under a legacy WorkerPlugin id to the canonical id mapped in
     * [WorkerIdResolver.legacyToCanonicalIds].
     *
     * When no package owns the canonical id yet, the legacy file is moved there and its manifest
     * id is rewritten. When a readable canonical package already exists, the legacy versions it
     * lacks are merged into it and the legacy file is deleted. Legacy packages without a readable
     * manifest are deleted. The legacy id's extracted runtime tree is removed either way.
     */
    suspend fun migrateLegacyPackages(): LegacyMigrationResult = withContext(ioDispatcher) {
        bundledInstallMutex.withLock {
            val migrated = mutableListOf<String>()
            val removed = mutableListOf<String>()
            WorkerIdResolver.legacyToCanonicalIds.forEach { (legacyId, canonicalId) ->
                val legacyFile = packageFileFor(legacyId)
                // With no legacy file, the legacy runtime tree is also left alone.
                if (!legacyFile.exists()) return@forEach

                // Best-effort removal of the legacy id's extracted tree under the runtime cache.
                runCatching {
                    // This deletion runs before the manifest is read, so it happens whether the
                    // legacy package is moved, merged, deleted or kept. A failed or partial delete
                    // is ignored.
                    val runtimeTree = File(runtimeCacheDir, sanitizeFileName(legacyId))
                    if (runtimeTree.exists()) runtimeTree.deleteRecursively()
                }

                val legacyManifest = readManifest(legacyFile)
                val targetFile = packageFileFor(canonicalId)
                if (!targetFile.exists()) {
                    if (legacyManifest == null) {
                        // Nothing to migrate from an unreadable legacy package.
                        if (legacyFile.delete()) removed += legacyId
                        return@forEach
                    }
                    // [bundledInstallMutex] is already held, but the package-writer mutex must
                    // also be held so the move plus manifest rewrite cannot interleave with other
                    // package writes.
                    packageWriteMutex.withLock {
                        try {
                            Files.move(
                                legacyFile.toPath(),
                                targetFile.toPath(),
                                StandardCopyOption.ATOMIC_MOVE,
                            )
                        } catch (_: AtomicMoveNotSupportedException) {
                            Files.move(
                                legacyFile.toPath(),
                                targetFile.toPath(),
                                StandardCopyOption.REPLACE_EXISTING,
                            )
                        }
                        // Re-home the manifest id so it matches the canonical package file.
                        if (legacyManifest.workerPluginId != canonicalId) {
                            val relocated = legacyManifest.copy(workerPluginId = canonicalId)
                            val manifestBytes = json.encodeToString(
                                WorkerPluginPackageManifest.serializer(),
                                relocated,
                            ).toByteArray(Charsets.UTF_8)
                            rewritePackageLocked(
                                targetFile,
                                mapOf("manifest.json" to manifestBytes),
                            )
                        }
                    }
                    // Only moves are reported as migrated, under the canonical id. Merges and
                    // deletions are reported in removed, under the legacy id.
                    migrated += canonicalId
                } else {
                    val canonicalManifest = readManifest(targetFile)
                    if (legacyManifest == null) {
                        if (legacyFile.delete()) removed += legacyId
                        return@forEach
                    }
                    // When the canonical manifest is unreadable, the legacy file is kept. Nothing
                    // is merged, removed or counted for it.
                    if (canonicalManifest != null) {
                        mergeLegacyVersionsIntoCanonical(
                            targetFile,
                            canonicalManifest,
                            legacyFile,
                            legacyManifest,
                        )
                        if (legacyFile.delete()) removed += legacyId
                    }
                }
            }
            // Deleting only a runtime tree does not count as a library change.
            if (migrated.isNotEmpty() || removed.isNotEmpty()) signalLibraryChanged()
            LegacyMigrationResult(migrated, removed)
        }
    }

    /**
     * Copies version folders from [legacyFile] into [targetFile] when the canonical package does
     * not already provide the same `versionNumber`. Used by legacy migration so a legacy package
     * and its canonical package become one family.
     */
    private suspend fun mergeLegacyVersionsIntoCanonical(
        targetFile: File,
        canonicalManifest: WorkerPluginPackageManifest,
        legacyFile: File,
        legacyManifest: WorkerPluginPackageManifest,
    ) {
        val canonicalNumbers = canonicalManifest.versions.map { it.versionNumber }.toSet()
        // The canonical package wins on a shared versionNumber. For example, canonical {1, 2} plus
        // legacy {2, 3} copies only version 3's files and yields versions [1, 2, 3].
        val toMerge = legacyManifest.versions.filter { it.versionNumber !in canonicalNumbers }
        if (toMerge.isEmpty()) return

        // The trailing slash stops one version's prefix from matching a directory name that merely
        // starts with it.
        val versionPrefixes = toMerge.map { "${versionDir(it.versionNumber)}/" }
        val legacyEntries = extractFileEntries(legacyFile) { name ->
            versionPrefixes.any { prefix -> name.startsWith(prefix) }
        }
        val now = System.currentTimeMillis()
        // latestVersion is the larger of the two manifests' values and is not recomputed from the
        // merged list.
        val latest = maxOf(canonicalManifest.latestVersion, legacyManifest.latestVersion)
        val mergedVersions = (canonicalManifest.versions + toMerge).sortedBy { it.versionNumber }
        val updatedManifest = canonicalManifest.copy(
            updatedAt = now,
            latestVersion = latest,
            versions = mergedVersions,
        )
        val manifestBytes = json.encodeToString(
            WorkerPluginPackageManifest.serializer(),
            updatedManifest,
        ).toByteArray(Charsets.UTF_8)
        // In a map plus, the right side wins, so the new manifest bytes replace any
        // "manifest.json" key among the copied entries.
        rewritePackage(targetFile, legacyEntries + mapOf("manifest.json" to manifestBytes))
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
                            latestVersion = finalVersion.versionNumber,
                            versions = source.versions + finalVersion,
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

}
