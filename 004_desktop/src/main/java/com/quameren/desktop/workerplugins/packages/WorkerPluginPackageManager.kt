/*
 * Keeps the local worker library: a directory of zip archives with the "ipek" extension. Each
 * archive holds a JSON manifest plus per-version folders of source, build script, jar and logs.
 * Public suspend methods switch to the IO dispatcher, read manifests through readManifest and
 * check size caps with requirePackageWithinCaps before reading entries from disk. Every archive
 * rewrite goes through rewritePackageLocked with packageWriteMutex held. Bundled install, import
 * promotion and legacy migration also serialise on bundledInstallMutex, always taking it before
 * packageWriteMutex. Write methods such as delete, import, migration and draft creation bump
 * libraryRevision, and provenance lives in a separate store written best-effort after a package is
 * created.
 */
package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.version.RequirementChecker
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

/**
 * Name of the manifest entry inside a package archive; PLUGIN_MANIFEST_JSON and the literal
 * "manifest.json" used in several methods name the same entry.
 */
internal const val MANIFEST_ENTRY = "manifest.json"

/**
 * The workerLibraryDir parameter only seeds the property of the same name below. By default
 * provenanceStore is rooted in that same directory and uses the same dispatcher.
 */
class WorkerPluginPackageManager(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    workerLibraryDir: File = AppPaths.workerLibraryDir(),
    internal val manifestReader: JarManifestReader = JarManifestReader(),
    internal val provenanceStore: WorkerProvenanceStore = WorkerProvenanceStore(workerLibraryDir, ioDispatcher),
    private val appVersion: String = ReleaseConfig.version,
) {
    /**
     * prettyPrint keeps stored manifests readable, ignoreUnknownKeys lets manifests carrying extra
     * fields still decode, and encodeDefaults writes default-valued fields so every stored
     * manifest is complete.
     */
    internal val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    /**
     * Serialises installBundledPackages, copyPackageIntoLibrary and migrateLegacyPackages. Where
     * both mutexes are needed, this one is taken first and packageWriteMutex inside it, never the
     * reverse.
     */
    private val bundledInstallMutex = Mutex()
    /**
     * Guards every archive rewrite and the reads that must not see a half-written package. Mutex
     * is not reentrant, so code already holding it must call rewritePackageLocked; calling
     * rewritePackage there would suspend forever.
     */
    internal val packageWriteMutex = Mutex()

    /** Incremented whenever the library's package files change, so observers can refresh. */
    private val _libraryRevision = MutableStateFlow(0L)
    /**
     * Starts at 0 and only grows, so observers should treat any new value as "reload" rather than
     * read meaning into the number.
     */
    val libraryRevision: StateFlow<Long> = _libraryRevision.asStateFlow()

    /**
     * update retries its compare-and-set, so concurrent callers each add exactly one.
     */
    internal fun signalLibraryChanged() {
        _libraryRevision.update { it + 1L }
    }

    /**
     * The getter recreates the directory on each access when it is missing, so packageFileFor,
     * listFiles and temp-file creation see an existing directory.
     */
    val workerLibraryDir: File = workerLibraryDir
        get() {
            if (!field.exists()) {
                field.mkdirs()
            }
            return field
        }

    /** Runtime cache directory inside the worker library. */
    val runtimeCacheDir: File
        get() {
            // migrateLegacyPackages deletes per-id subtrees of this directory, named with
            // sanitizeFileName.
            val cacheDir = File(workerLibraryDir, ".cache")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            return cacheDir
        }

    /** Scratch directory inside the worker library for inspecting package contents. */
    val inspectionDir: File
        get() {
            val inspectDir = File(workerLibraryDir, ".inspect")
            if (!inspectDir.exists()) inspectDir.mkdirs()
            return inspectDir
        }

    /** Where this package came from, as recorded in its provenance. */
    suspend fun originOf(packageId: String): WorkerOrigin = provenanceStore.originOf(packageId)

    /**
     * Returns null when the store has no record for the id.
     */
    suspend fun provenanceOf(packageId: String): WorkerProvenanceRecord? = provenanceStore.read(packageId)

    /**
     * Finds the package by scanning manifests rather than through packageFileFor, so a file whose
     * name does not match its id is still found. The id is compared exactly as given, without
     * canonicalisation, and returns false when no manifest matches.
     */
    suspend fun deletePackage(packageId: String): Boolean =
        withContext(ioDispatcher) {
            packageWriteMutex.withLock {
                val packageFile = workerLibraryDir
                    .listFiles { file -> file.isFile && file.extension.equals(PACKAGE_EXTENSION, ignoreCase = true) }
                    .orEmpty()
                    .firstNotNullOfOrNull { file ->
                        val manifest = readManifest(file)
                        if (manifest?.workerPluginId == packageId) file else null
                    }
                    ?: return@withContext false
                // Observers are told only when the file was really removed.
                val deleted = packageFile.delete().also { deleted ->
                    if (deleted) {
                        signalLibraryChanged()
                    }
                }
                // Provenance removal is tried even when the file delete failed. Ordinary errors
                // are swallowed, but CancellationException is rethrown so coroutine cancellation
                // still propagates.
                try {
                    provenanceStore.remove(packageId)
                } catch (e: Throwable) {
                    if (e is kotlinx.coroutines.CancellationException) throw e
                }
                // The result reflects only the file deletion, not the provenance removal.
                deleted
            }
        }

    /** Records provenance, ignoring any failure of the write. */
    internal suspend fun writeProvenanceQuietly(packageId: String, origin: WorkerOrigin) {
        // Any failure of the store write is dropped, so installs and imports complete even when
        // provenance cannot be stored.
        runCatching {
            provenanceStore.write(packageId, origin, System.currentTimeMillis())
        }
    }

    /** Best-effort catalog versions merge; failures are ignored. */
    internal suspend fun recordCatalogVersionsQuietly(packageId: String, versions: List<Int>) {
        runCatching {
            provenanceStore.recordCatalogVersions(packageId, versions, System.currentTimeMillis())
        }
    }

    /**
     * Archives whose manifest cannot be read are left out. The result is sorted by display name
     * ignoring case, and a directory listing that fails (null) gives an empty list.
     */
    suspend fun listPackages(): List<IndexedWorkerPluginPackage> = withContext(ioDispatcher) {
        val files = workerLibraryDir.listFiles { file ->
            file.isFile && file.extension.equals(PACKAGE_EXTENSION, ignoreCase = true)
        } ?: return@withContext emptyList()

        files.mapNotNull { file ->
            readManifest(file)?.let { manifest ->
                IndexedWorkerPluginPackage(
                    packageFile = file,
                    manifest = manifest,
                )
            }
        }.sortedBy { it.manifest.displayName.lowercase() }
    }

    /**
     * Installs bundled packages, migrates legacy packages and backfills presentation
     * metadata, then returns the installed library.
     */
    suspend fun listPackagesWithBundledInstalled(
        classLoader: ClassLoader = Thread.currentThread().contextClassLoader ?: WorkerPluginPackageManager::class.java.classLoader,
        indexPath: String = BUNDLED_INDEX_PATH,
    ): List<IndexedWorkerPluginPackage> {
        // Installing first puts any bundled canonical package on disk, so migration then merges
        // legacy versions into it instead of moving the legacy file into its place.
        installBundledPackages(classLoader, indexPath)
        migrateLegacyPackages()
        // Best-effort: a failure here leaves the packages unchanged.
        runCatching {
            backfillPresentationMetadata()
        }
        // Re-reads the directory so the result includes every change made by the three steps
        // above.
        return listPackages()
    }

    /**
     * The id is canonicalised before the file lookup. Null when the file is missing or its
     * manifest cannot be read.
     */
    suspend fun getPackage(pluginId: String): IndexedWorkerPluginPackage? = withContext<IndexedWorkerPluginPackage?>(ioDispatcher) {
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
        // Holding this mutex keeps two concurrent installs from both seeing "no package yet" and
        // copying over each other.
        bundledInstallMutex.withLock {
            // A missing index resource means nothing is bundled, so an empty list is returned.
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
                    // An index line naming a resource that does not exist is skipped silently; so
                    // is a bundled archive without a readable manifest.
                    val bundledBytes = classLoader.getResourceAsStream(resourcePath)?.use { it.readBytes() }
                        ?: return@forEach
                    val bundledManifest = readManifest(bundledBytes) ?: return@forEach
                    // The target file is derived from the canonical id, not from the id written in
                    // the bundled manifest.
                    val canonicalId = WorkerIdResolver.canonicalPluginId(bundledManifest.workerPluginId)
                    val targetPath = packageFileFor(canonicalId)
                    val existing = readManifest(targetPath)
                    val manifest: WorkerPluginPackageManifest
                    if (existing == null) {
                        targetPath.parentFile?.mkdirs()
                        // Only the raw copy holds the write mutex; rewritePackage below takes it
                        // again itself, which works only because it is called after this lock is
                        // released.
                        packageWriteMutex.withLock {
                            Files.copy(ByteArrayInputStream(bundledBytes), targetPath.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        }
                        // When the bundled manifest still carries a non-canonical id, the
                        // installed copy's manifest is rewritten so the id matches the file it
                        // lives in.
                        if (canonicalId != bundledManifest.workerPluginId) {
                            val cloned = bundledManifest.copy(workerPluginId = canonicalId)
                            val clonedJson = json.encodeToString(cloned).toByteArray(Charsets.UTF_8)
                            rewritePackage(targetPath, mapOf("manifest.json" to clonedJson))
                            manifest = cloned
                        } else {
                            manifest = bundledManifest
                        }
                    } else {
                        // A null merge means the bundle adds no new versions and no newer format.
                        // That package is then skipped entirely: no provenance write and no entry
                        // in the result.
                        val merged = mergeBundledIntoExisting(
                            targetPath,
                            existing,
                            bundledManifest,
                            canonicalId,
                            bundledBytes,
                        ) ?: return@forEach
                        manifest = merged
                    }
                    // Both fresh installs and merges re-mark the package as catalog-sourced.
                    writeProvenanceQuietly(canonicalId, WorkerOrigin.CATALOG)
                    // Only BUILT bundled versions count, and with an existing package only those
                    // above its latestVersion. Example: existing latest 3 and bundled BUILT
                    // versions 2, 3, 4, 5 give [4, 5]; a fresh install records every BUILT number.
                    val newVersions = bundledManifest.versions
                        .filter { it.status == WorkerPluginVersionStatus.BUILT }
                        .map { it.versionNumber }
                        .filter { existing == null || it > existing.latestVersion }
                    if (newVersions.isNotEmpty()) {
                        recordCatalogVersionsQuietly(canonicalId, newVersions)
                    }
                    // The result lists only packages that were installed or changed by this call.
                    add(IndexedWorkerPluginPackage(packageFile = targetPath, manifest = manifest))
                }
            }
        }
    }

    /**
     * Moves a validated package into the indexed library directory.
     */
    suspend fun copyPackageIntoLibrary(
        packageFile: File,
    ): IndexedWorkerPluginPackage? = withContext(ioDispatcher) {
        bundledInstallMutex.withLock {
            // Only a package that passes inspection is promoted into the library: inspectImport
            // throws for any other, inside withLock, which still releases the mutex. The incoming
            // file is then left untouched.
            val inspection = inspectImport(packageFile)

            // The destination comes from the id the inspection resolved, not from the incoming
            // file's name.
            val targetFile = packageFileFor(inspection.canonicalPluginId)
            // The previous package is parked next to the target as "<name>.bak" so it can be put
            // back if the move fails.
            val backupFile = File(targetFile.parentFile, "${targetFile.name}.bak")
            try {
                // Moving the current package aside first lets the ATOMIC_MOVE below run without
                // REPLACE_EXISTING.
                if (targetFile.exists()) {
                    Files.move(
                        targetFile.toPath(),
                        backupFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
                Files.move(packageFile.toPath(), targetFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
                // Once the new file is in place the backup is only a leftover; failure to delete
                // it is ignored.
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
                    // The backup is restored only when no target file exists, so a package that
                    // did land is never overwritten by the old one.
                    if (backupFile.exists() && !targetFile.exists()) {
                        runCatching {
                            Files.move(backupFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                        }
                    }
                    // The incoming file is discarded on failure and the error is rethrown to the
                    // caller.
                    packageFile.delete()
                    throw copyFailure
                }
            } catch (moveFailure: Exception) {
                if (backupFile.exists() && !targetFile.exists()) {
                    runCatching {
                        Files.move(backupFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                    }
                }
                packageFile.delete()
                throw moveFailure
            }
            // Reached only after a successful move, so observers are not told about a failed
            // promotion.
            signalLibraryChanged()
            // Returns null if the moved file's manifest cannot be read back.
            readManifest(targetFile)?.let { IndexedWorkerPluginPackage(packageFile = targetFile, manifest = it) }
        }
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
            // Each mapping entry is handled on its own; legacy ids whose package file does not
            // exist are skipped.
            WorkerIdResolver.legacyToCanonicalIds.forEach { (legacyId, canonicalId) ->
                val legacyFile = packageFileFor(legacyId)
                if (!legacyFile.exists()) return@forEach

                // Best-effort removal of the legacy id's extracted tree under the runtime cache.
                runCatching {
                    val runtimeTree = File(runtimeCacheDir, sanitizeFileName(legacyId))
                    if (runtimeTree.exists()) runtimeTree.deleteRecursively()
                }

                val legacyManifest = readManifest(legacyFile)
                val targetFile = packageFileFor(canonicalId)
                // No canonical package exists yet, so the legacy file itself is re-homed.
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
                            // Atomic when the filesystem supports it, otherwise a plain move with
                            // REPLACE_EXISTING.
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
                    // migrated records canonical ids and removed records legacy ids, matching the
                    // two lists in LegacyMigrationResult.
                    migrated += canonicalId
                } else {
                    val canonicalManifest = readManifest(targetFile)
                    if (legacyManifest == null) {
                        if (legacyFile.delete()) removed += legacyId
                        return@forEach
                    }
                    // When the canonical package's manifest cannot be read, the legacy file is
                    // kept and nothing is recorded for this id.
                    if (canonicalManifest != null) {
                        // Runs with bundledInstallMutex held but not packageWriteMutex, which the
                        // merge's rewritePackage call takes itself.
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
            // One signal covers the whole migration, and only if at least one file was moved or
            // deleted.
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
        // Example: canonical versions 1, 2 and legacy versions 2, 3 give toMerge [3]; canonical v2
        // wins and the legacy v2 is dropped.
        val canonicalNumbers = canonicalManifest.versions.map { it.versionNumber }.toSet()
        val toMerge = legacyManifest.versions.filter { it.versionNumber !in canonicalNumbers }
        if (toMerge.isEmpty()) return

        // The trailing slash keeps "versions/v3/" from matching entries of "versions/v30/".
        val versionPrefixes = toMerge.map { "${versionDir(it.versionNumber)}/" }
        val legacyEntries = extractFileEntries(legacyFile) { name ->
            versionPrefixes.any { prefix -> name.startsWith(prefix) }
        }
        val now = System.currentTimeMillis()
        // latestVersion becomes the larger of the two, so it never drops below the canonical
        // value.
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
        // Copied legacy entries and the new manifest replace same-named entries; every other entry
        // of the canonical archive is kept.
        rewritePackage(targetFile, legacyEntries + mapOf("manifest.json" to manifestBytes))
    }







    // Fills blank presentation fields (a "General" category counts as unset) from the plugin
    // descriptor of each package's newest version; returns the ids of the packages that changed.
    suspend fun backfillPresentationMetadata(): List<String> = withContext(ioDispatcher) {
        val updatedPluginIds = mutableListOf<String>()
        // Uses the literal "ipek", the same value as PACKAGE_EXTENSION.
        val packageFiles = workerLibraryDir.listFiles { file ->
            file.isFile && file.extension.equals("ipek", ignoreCase = true)
        }?.toList().orEmpty()
        packageFiles.forEach { file ->
            runCatching {
                // The lock is taken per package and released between packages rather than held for
                // the whole scan.
                packageWriteMutex.withLock {
                    val manifest = readManifest(file) ?: return@withLock null
                    val descriptionMissing = manifest.description.isBlank()
                    val categoryMissing = manifest.category.isBlank() || manifest.category == "General"
                    val iconMissing = manifest.icon.isNullOrBlank()
                    val colorMissing = manifest.color.isNullOrBlank()
                    // A package with all four fields set is left untouched without opening its
                    // archive.
                    if (!descriptionMissing && !categoryMissing && !iconMissing && !colorMissing) {
                        return@withLock null
                    }
                    // The newest version is chosen by versionNumber, not by latestVersion. A
                    // manifest with no versions, or a missing source entry, is skipped.
                    val sourcePath = manifest.versions.maxByOrNull { it.versionNumber }?.sourcePath
                        ?: return@withLock null
                    // Throws for an oversized archive, which the surrounding runCatching turns
                    // into a skip.
                    requirePackageWithinCaps(file)
                    val sourceText = ZipFile(file).use { zipFile ->
                        zipFile.getEntry(sourcePath)?.let { entry -> zipFile.readTextEntry(entry) }
                    } ?: return@withLock null
                    val descriptor = BuildPipelineUtils.parsePluginDescriptor(sourceText)
                    val updatedManifest = manifest.copy(
                        description = if (descriptionMissing) {
                            // The descriptor's value is used only when it is non-blank; otherwise
                            // the manifest keeps what it had.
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
                            // A blank descriptor icon becomes null and falls back to the current
                            // manifest value.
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
                    // Data-class equality detects a no-op. Example: category "General" with a
                    // blank descriptor category stays "General", so if nothing else changed the
                    // archive is not rewritten and the id is not reported.
                    if (updatedManifest == manifest) {
                        null
                    } else {
                        val bytes = json.encodeToString(updatedManifest).toByteArray(Charsets.UTF_8)
                        // Uses the Locked variant because packageWriteMutex is already held by the
                        // enclosing withLock.
                        rewritePackageLocked(file, mapOf(MANIFEST_ENTRY to bytes))
                        manifest.workerPluginId
                    }
                }
            }.getOrNull()?.let { pluginId ->
                updatedPluginIds.add(pluginId)
            }
        }
        if (updatedPluginIds.isNotEmpty()) {
            signalLibraryChanged()
        }
        updatedPluginIds
    }

    suspend fun extractJar(pluginId: String, versionNumber: Int): File = withContext(ioDispatcher) {
        // Reads take the same lock as the package rewrites, so they never open a package while
        // it is being rewritten.
        packageWriteMutex.withLock { runExtractJar(pluginId, versionNumber) }
    }

    /**
     * Takes the same lock as package rewrites, so extraction never reads an archive mid-rewrite.
     */
    suspend fun extractPackageForInspection(pluginId: String): File = withContext(ioDispatcher) {
        packageWriteMutex.withLock { runExtractPackageForInspection(pluginId) }
    }

    suspend fun readVersionSource(pluginId: String, versionNumber: Int): WorkerPluginVersionSource =
        withContext(ioDispatcher) {
            // A new VersionSourceReader is built per call and runs its read while the write lock
            // is held.
            packageWriteMutex.withLock { VersionSourceReader(pluginId, this@WorkerPluginPackageManager, versionNumber).read() }
        }

    /**
     * No lock is taken here; the merge receives this manager and works through its members.
     */
    suspend fun mergeDownloadedVersion(downloadedPackage: File): MergeVersionResult =
        withContext(ioDispatcher) { DownloadedVersionMerge(this@WorkerPluginPackageManager, downloadedPackage).merge() }

    /**
     * Stores the generated source of a worker as a DRAFT version before it is built. A requested
     * number that is already BUILT is not overwritten: the draft then takes the next free number.
     */
    suspend fun createDraftVersion(
        workerPluginId: String,
        workerPluginName: String,
        workerPluginCode: String,
        buildGradleCode: String,
        changelog: String,
        versionNumber: Int?,
        readme: String,
    ): WorkerPluginVersionInfo = withContext(ioDispatcher) {
        // The id is canonicalised, then reserved "run.ipek." ids are refused with
        // CatalogWorkerReadOnlyException before any file is touched.
        val canonicalId = WorkerIdResolver.canonicalPluginId(workerPluginId)
        requireNotCatalogWorker(canonicalId)
        val packageFile = packageFileFor(canonicalId)
        val created = packageWriteMutex.withLock {
            val existing = readManifest(packageFile)
            // The next free number is one past the highest existing number, or 1 when there is no
            // package yet.
            val nextFree = (existing?.versions?.maxOfOrNull { it.versionNumber } ?: 0) + 1
            // Example: with v1 BUILT and v2 DRAFT, a request for 2 overwrites the draft, a request
            // for 1 falls to 3, and null also gives 3.
            val number = versionNumber
                ?.takeIf { requested -> existing?.versions?.none { it.versionNumber == requested && it.status == WorkerPluginVersionStatus.BUILT } ?: true }
                ?: nextFree
            val now = System.currentTimeMillis()
            val dir = versionDir(number)
            // All paths live under the chosen version folder, for example
            // "versions/v3/source/build.gradle.kts".
            val info = WorkerPluginVersionInfo(
                versionNumber = number,
                status = WorkerPluginVersionStatus.DRAFT,
                generatedAt = now,
                changelog = changelog,
                sourcePath = "$dir/source/src/main/kotlin/Plugin.kt",
                buildGradlePath = "$dir/source/build.gradle.kts",
            )
            val descriptor = BuildPipelineUtils.parsePluginDescriptor(workerPluginCode)
            // An existing package keeps its other versions via upsertVersion. A new package takes
            // its description, category, icon and color from the descriptor, with DEFAULT_CATEGORY
            // when the category is blank.
            val manifest = existing?.upsertVersion(info, workerPluginName, now, descriptor)
                ?: WorkerPluginPackageManifest(
                    workerPluginId = canonicalId,
                    displayName = workerPluginName,
                    description = descriptor.description,
                    createdAt = now,
                    updatedAt = now,
                    latestVersion = number,
                    versions = listOf(info),
                    category = descriptor.category.ifBlank { WorkerPluginPackageManifest.DEFAULT_CATEGORY },
                    icon = descriptor.icon.ifBlank { null },
                    color = descriptor.color.ifBlank { null },
                )
            // Only these entries are replaced; rewritePackageLocked carries every other entry of
            // the existing archive over.
            val files = mutableMapOf(
                MANIFEST_ENTRY to json.encodeToString(WorkerPluginPackageManifest.serializer(), manifest).toByteArray(Charsets.UTF_8),
                info.sourcePath to workerPluginCode.toByteArray(Charsets.UTF_8),
                info.buildGradlePath to buildGradleCode.toByteArray(Charsets.UTF_8),
            )
            // A blank readme leaves any README already in the package as it is.
            if (readme.isNotBlank()) files["README.md"] = readme.toByteArray(Charsets.UTF_8)
            rewritePackageLocked(packageFile, files)
            // The pair carries the version info and whether this call created the package.
            info to (existing == null)
        }
        // Provenance is written after the lock is released and only for a package this call
        // created, marked LOCAL.
        if (created.second) writeProvenanceQuietly(canonicalId, WorkerOrigin.LOCAL)
        signalLibraryChanged()
        created.first
    }

    /**
     * Null when the package file is missing, has no README, or fails the caps check or the read.
     */
    suspend fun readPackageReadme(pluginId: String): String? = withContext(ioDispatcher) {
        val packageFile = packageFileFor(WorkerIdResolver.canonicalPluginId(pluginId))
        if (!packageFile.exists()) {
            return@withContext null
        }
        runCatching {
            requirePackageWithinCaps(packageFile)
            ZipFile(packageFile).use { zipFile ->
                zipFile.getEntry("README.md")?.let { entry -> zipFile.readTextEntry(entry) }
            }
        }.getOrNull()
    }


    /**
     * Adds versions the bundled copy has and this workspace hasn't seen,
     * repacking the existing archive around the same plugin id. Returns the
     * merged manifest, or null when the bundle adds nothing.
     */
    private suspend fun mergeBundledIntoExisting(
        file: File,
        existing: WorkerPluginPackageManifest,
        bundled: WorkerPluginPackageManifest,
        workerPluginId: String,
        bundledBytes: ByteArray,
    ): WorkerPluginPackageManifest? {
        // Unlike the callers' own list, status is not filtered here: every bundled version
        // numbered above the existing latest is added.
        val newVersions = bundled.versions
            .filter { it.versionNumber > existing.latestVersion }
        val formatBehind = existing.packageFormatVersion < bundled.packageFormatVersion
        // A bundle with nothing newer and no newer package format leaves the archive untouched.
        if (newVersions.isEmpty() && !formatBehind) return null
        val existingEntryNames = buildSet {
            ZipFile(file).use { zf ->
                val entries = zf.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    if (!entry.isDirectory) add(entry.name)
                }
            }
        }
        val newVersionDirs = newVersions.map { "${versionDir(it.versionNumber)}/" }
        // The manifest is written separately below. Entries the existing archive lacks are always
        // added. Existing names are replaced only under "v-latest" or a new version folder; for
        // example, an existing README.md or versions/v1 file stays as it is.
        val additions = extractFileEntries(bundledBytes) { name ->
            if (name == PLUGIN_MANIFEST_JSON) return@extractFileEntries false
            if (name !in existingEntryNames) return@extractFileEntries true
            // Existing versions are immutable; only brand-new version dirs
            // may pull entries in, and v-latest must stay in sync.
            name == LATEST_VERSION_DIR || name.startsWith("$LATEST_VERSION_DIR/") ||
                newVersionDirs.any { name.startsWith(it) }
        }
        // A format-newer or version-newer bundle's manifest is the base,
        // otherwise the existing one; only versions after the existing
        // latest are added to its version list.
        val manifest = if (formatBehind || bundled.latestVersion > existing.latestVersion) {
            bundled
        } else {
            existing
        }.copy(
            workerPluginId = workerPluginId,
            createdAt = existing.createdAt,
            updatedAt = System.currentTimeMillis(),
            latestVersion = maxOf(existing.latestVersion, bundled.latestVersion),
            versions = (existing.versions + newVersions).sortedBy { it.versionNumber },
        )
        // The manifest entry is added last so it overrides any same-named entry.
        val merged = additions +
            (PLUGIN_MANIFEST_JSON to json.encodeToString(WorkerPluginPackageManifest.serializer(), manifest).toByteArray())
        // rewritePackage takes packageWriteMutex; the caller holds only bundledInstallMutex here.
        rewritePackage(file, merged)
        return manifest
    }

    // Archive surgery: entries are read fully into memory, bounded by the size caps.

    internal fun extractFileEntries(
        bytes: ByteArray,
        filter: (String) -> Boolean,
    ): Map<String, ByteArray> {
        // The whole in-memory archive is capped before any entry is read.
        if (bytes.size > MAX_PACKAGE_BYTES) {
            throw IllegalArgumentException("Worker package is ${bytes.size} bytes; the limit is $MAX_PACKAGE_BYTES.")
        }
        val out = mutableMapOf<String, ByteArray>()
        var entryCount = 0
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                if (!entry.isDirectory && filter(entry.name)) {
                    // Only entries that pass the filter count toward MAX_ZIP_ENTRIES, and each one
                    // is read through the per-entry decompression cap.
                    entryCount += 1
                    if (entryCount > MAX_ZIP_ENTRIES) {
                        throw IllegalArgumentException("Worker package has more than $MAX_ZIP_ENTRIES entries.")
                    }
                    // When a name repeats inside the stream, the later entry's bytes replace the
                    // earlier ones in the map.
                    out[entry.name] = zis.readBytesCapped(MAX_DECOMPRESSED_BYTES)
                }
                zis.closeEntry()
            }
        }
        return out
    }

    internal fun extractFileEntries(
        file: File,
        filter: (String) -> Boolean,
    ): Map<String, ByteArray> {
        // The caps check covers all file entries of the archive before any filtered entry is read
        // into memory.
        requirePackageWithinCaps(file)
        val out = mutableMapOf<String, ByteArray>()
        ZipFile(file).use { zf ->
            val entries = zf.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (!entry.isDirectory && filter(entry.name)) {
                    out[entry.name] = zf.readBytesEntry(entry)
                }
            }
        }
        return out
    }

    /**
     * Puts a version into a manifest: replaces any same-numbered entry,
     * re-sorts, and recomputes latestVersion. A non-blank [newDisplayName]
     * and any non-blank field of [descriptor] become the package's new value.
     */
    internal fun WorkerPluginPackageManifest.upsertVersion(
        info: WorkerPluginVersionInfo,
        newDisplayName: String,
        updatedAt: Long,
        descriptor: BuildPipelineUtils.PluginDescriptor = BuildPipelineUtils.PluginDescriptor(),
    ): WorkerPluginPackageManifest {
        // Example: versions [1, 2, 3] with info 2 replace the old v2. latestVersion is taken with
        // maxOf, so it never goes down.
        val versions = (this.versions.filterNot { it.versionNumber == info.versionNumber } + info)
            .sortedBy { it.versionNumber }
        return copy(
            displayName = newDisplayName.ifBlank { this.displayName },
            description = descriptor.description.ifBlank { this.description },
            category = descriptor.category.ifBlank { this.category },
            icon = descriptor.icon.ifBlank { this.icon },
            color = descriptor.color.ifBlank { this.color },
            updatedAt = updatedAt,
            latestVersion = maxOf(this.latestVersion, info.versionNumber),
            versions = versions,
        )
    }

    /**
     * Delegates to RequirementChecker.failureMessage with the manifest's minimum app version and
     * this app's version. mergeImportedVersions treats a non-null result as a refusal reason, and
     * the label falls back to the id when the display name is blank.
     */
    internal fun appVersionRefusal(manifest: WorkerPluginPackageManifest): String? =
        RequirementChecker.failureMessage(
            manifest.minAppVersion,
            appVersion,
            "Worker \"${manifest.displayName.ifBlank { manifest.workerPluginId }}\"",
        )

    // Archive primitives. Entries are read into memory, bounded by the size caps.

    internal fun readManifest(file: File): WorkerPluginPackageManifest? {
        // Returns null for a missing path, a directory, an archive without a manifest, or any read
        // or decode failure.
        if (!file.exists() || !file.isFile) return null
        return runCatching {
            ZipFile(file).use { zf ->
                val entry = zf.getEntry(PLUGIN_MANIFEST_JSON) ?: return null
                val text = zf.readTextEntry(entry)
                json.decodeFromString(WorkerPluginPackageManifest.serializer(), text)
            }
        }.getOrNull()
    }

    /**
     * Scans the stream up to the first manifest entry and stops there. Null when there is none or
     * anything fails.
     */
    internal fun readManifest(bytes: ByteArray): WorkerPluginPackageManifest? = runCatching {
        ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
            var manifest: WorkerPluginPackageManifest? = null
            while (true) {
                val entry = zis.nextEntry ?: break
                if (!entry.isDirectory && entry.name == PLUGIN_MANIFEST_JSON) {
                    val text = zis.readBytesCapped(MAX_DECOMPRESSED_BYTES).decodeToString()
                    manifest = json.decodeFromString(WorkerPluginPackageManifest.serializer(), text)
                    break
                }
                zis.closeEntry()
            }
            manifest
        }
    }.getOrNull()

    internal fun ZipFile.readTextEntry(name: String): String {
        // A missing entry throws IllegalStateException through error().
        val entry = getEntry(name) ?: error("Package is missing $name")
        return readTextEntry(entry)
    }

    internal fun ZipFile.readTextEntry(entry: ZipEntry): String = readBytesEntry(entry).decodeToString()

    /**
     * A declared size above the cap fails before any decompression; the capped read then also
     * bounds entries of unknown size.
     */
    private fun ZipFile.readBytesEntry(entry: ZipEntry): ByteArray {
        // A negative size means unknown; the capped read still bounds it.
        if (entry.size > MAX_DECOMPRESSED_BYTES && entry.size >= 0) {
            throw IllegalArgumentException("Package entry ${entry.name} is ${entry.size} bytes; the limit is $MAX_DECOMPRESSED_BYTES.")
        }
        getInputStream(entry).use { stream ->
            return stream.readBytesCapped(MAX_DECOMPRESSED_BYTES)
        }
    }

    /**
     * Every violation throws IllegalArgumentException from require, naming the limit. Directory
     * entries are not counted.
     */
    internal fun requirePackageWithinCaps(packageFile: File) {
        require(packageFile.isFile) { "Worker package not found: ${packageFile.path}" }
        require(packageFile.length() <= WORKER_PACKAGE_CAPS.maxPackageBytes) {
            "Worker package is ${packageFile.length()} bytes; the limit is ${WORKER_PACKAGE_CAPS.maxPackageBytes}."
        }
        ZipFile(packageFile).use { zip ->
            var entryCount = 0
            var expandedBytes = 0L
            for (entry in zip.entries()) {
                if (entry.isDirectory) continue
                require(++entryCount <= WORKER_PACKAGE_CAPS.maxEntries) {
                    "Worker package has more than ${WORKER_PACKAGE_CAPS.maxEntries} entries."
                }
                // Entries of unknown size report a negative size and are measured by reading them.
                val entrySize = if (entry.size >= 0L) {
                    entry.size
                } else {
                    zip.getInputStream(entry).use { input ->
                        input.countBytesCapped(WORKER_PACKAGE_CAPS.maxEntryBytes)
                    }
                }
                require(
                    entrySize <= WORKER_PACKAGE_CAPS.maxEntryBytes
                ) {
                    "Package entry ${entry.name} is $entrySize bytes; the limit is ${WORKER_PACKAGE_CAPS.maxEntryBytes}."
                }
                // Zero-size entries still count toward maxEntries but add nothing to the expanded
                // total.
                if (entrySize > 0) {
                    expandedBytes += entrySize
                    require(expandedBytes <= WORKER_PACKAGE_CAPS.maxExpandedBytes) {
                        "Worker package expands beyond ${WORKER_PACKAGE_CAPS.maxExpandedBytes} bytes."
                    }
                }
            }
        }
    }

    /**
     * Stops by throwing as soon as the running total passes the limit, so an oversized entry is
     * never read to its end.
     */
    private fun InputStream.countBytesCapped(limit: Long): Long {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var totalBytes = 0L
        while (true) {
            val bytesRead = read(buffer)
            if (bytesRead == -1) break
            totalBytes += bytesRead
            require(totalBytes <= limit) { "Package entry exceeds $limit bytes" }
        }
        return totalBytes
    }

    internal fun InputStream.readBytesCapped(limit: Long): ByteArray =
        ByteArrayOutputStream().also { output -> copyToCapped(output, limit) }.toByteArray()

    /**
     * The check runs before each write, so output never receives more than limit bytes.
     */
    internal fun InputStream.copyToCapped(output: OutputStream, limit: Long) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var totalBytes = 0L
        while (true) {
            val bytesRead = read(buffer)
            if (bytesRead == -1) break
            totalBytes += bytesRead
            require(totalBytes <= limit) { "Package entry exceeds $limit bytes" }
            output.write(buffer, 0, bytesRead)
        }
    }

    /**
     * Locking wrapper for callers that do not already hold packageWriteMutex.
     */
    internal suspend fun rewritePackage(packageFile: File, entries: Map<String, ByteArray>) {
        packageWriteMutex.withLock {
            rewritePackageLocked(packageFile, entries)
        }
    }

    /**
     * The caller must hold packageWriteMutex. A new archive is built in a temp file in the same
     * directory, then moved over the original, so readers never see a partly written package.
     */
    internal fun rewritePackageLocked(packageFile: File, entries: Map<String, ByteArray>) {
        packageFile.parentFile?.mkdirs()
        val tempFile = Files.createTempFile(packageFile.parentFile.toPath(), "${packageFile.name}.", ".tmp").toFile()
        val replacedPaths = entries.keys.toSet()
        try {
            ZipOutputStream(tempFile.outputStream()).use { output ->
                val written = LinkedHashSet<String>()
                // Without an existing package, the new archive holds only the given entries.
                if (packageFile.exists()) {
                    ZipFile(packageFile).use { zip ->
                        for (entry in zip.entries()) {
                            // Existing file entries are copied except those being replaced;
                            // directory entries are dropped. Only the name is carried into the new
                            // ZipEntry, and a repeated name keeps its first occurrence.
                            if (!entry.isDirectory && entry.name !in replacedPaths && entry.name !in written) {
                                output.putNextEntry(ZipEntry(entry.name))
                                zip.getInputStream(entry).use { input -> input.copyTo(output) }
                                output.closeEntry()
                                written.add(entry.name)
                            }
                        }
                    }
                }
                // New entries are written in sorted path order, which keeps the layout of the
                // rebuilt archive deterministic.
                entries.toSortedMap().forEach { (path, bytes) ->
                    if (written.add(path)) {
                        output.putNextEntry(ZipEntry(path))
                        output.write(bytes)
                        output.closeEntry()
                    }
                }
            }
            // REPLACE_EXISTING plus ATOMIC_MOVE swaps in one step where supported; otherwise a
            // plain replacing move is used.
            try {
                Files.move(
                    tempFile.toPath(),
                    packageFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (error: AtomicMoveNotSupportedException) {
                Files.move(tempFile.toPath(), packageFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path no longer exists; after a failure the partial
            // archive is removed here.
            Files.deleteIfExists(tempFile.toPath())
        }
    }

    internal fun requireNotCatalogWorker(vendorId: String) {
        // The "run.ipek." prefix is matched ignoring case, so "Run.IPEK.x" is reserved too.
        if (isReservedVendorId(vendorId)) {
            throw CatalogWorkerReadOnlyException(vendorId)
        }
    }

    /**
     * Example: "my.tool/Worker v2" becomes "my.tool-Worker-v2.ipek". Ids that differ only in
     * disallowed characters map to the same file name.
     */
    internal fun packageFileFor(vendorId: String): File =
        File(workerLibraryDir, "${sanitizeFileName(vendorId)}.ipek")

    /**
     * Example: 3 gives "versions/v3"; callers append "/" when matching prefixes.
     */
    internal fun versionDir(version: Int): String = "versions/v$version"

    internal fun isReservedVendorId(vendorId: String): Boolean =
        vendorId.startsWith("run.ipek.", ignoreCase = true)

    internal fun sanitizeFileName(name: String): String {
        // Runs of disallowed characters become one "-", then leading and trailing dashes and dots
        // are trimmed. Example: "../x" becomes "x", and "///" trims to empty and falls back to
        // "worker".
        val safe = name.replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-', '.')
        return safe.ifBlank { "worker" }
    }

    internal fun sha256(value: String): String =
        sha256(value.toByteArray(Charsets.UTF_8))

    /**
     * Lowercase hex, two digits per byte, so the result is always 64 characters.
     */
    internal fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Example: "builtin-workers/index.txt" with "foo.ipek" gives "builtin-workers/foo.ipek"; a
     * base path with no slash yields the resource name unchanged.
     */
    private fun bundledPackageResourcePath(basePath: String, resource: String): String {
        val parent = basePath.substringBeforeLast('/', missingDelimiterValue = "")
        return if (parent.isBlank()) resource else "$parent/$resource"
    }


    suspend fun mergeImportedVersions(
        bundledPackage: File,
        expectedPluginId: String?,
        allowedVersions: Set<Int>?,
    ): ImportedWorkerMerge = withContext(ioDispatcher) {
        // Every refusal returns a one-outcome result and leaves the library untouched.
        fun refused(name: String, reason: String) =
            ImportedWorkerMerge(name, listOf(ImportedVersionOutcome.Refused(name, reason)))
        // An oversized or unreadable bundle is refused under its file name, since its manifest has
        // not been read yet.
        runCatching { requirePackageWithinCaps(bundledPackage) }.onFailure { error ->
            return@withContext refused(
                bundledPackage.nameWithoutExtension,
                error.message ?: "The bundled worker package is too large",
            )
        }
        val bundledManifest = readManifest(bundledPackage)
            ?: return@withContext refused(
                bundledPackage.nameWithoutExtension, "The bundled worker package has no manifest",
            )
        val pluginId = WorkerIdResolver.canonicalPluginId(bundledManifest.workerPluginId)
        // Both ids are canonicalised before comparing, so legacy and canonical spellings of the
        // same id match.
        if (expectedPluginId != null && pluginId != WorkerIdResolver.canonicalPluginId(expectedPluginId)) {
            // A package filed under a different worker id is refused whole.
            return@withContext refused(
                expectedPluginId,
                "The bundled package declares a different worker id ($pluginId).",
            )
        }
        if (isReservedVendorId(pluginId)) {
            return@withContext refused(pluginId, "reserved_namespace")
        }
        appVersionRefusal(bundledManifest)?.let { reason ->
            return@withContext refused(pluginId, reason)
        }
        if (bundledManifest.versions.isEmpty()) {
            return@withContext refused(pluginId, "The bundled worker package has no versions")
        }
        // The bundled versions must hold no duplicates and match the allowed set exactly;
        // anything else is refused whole.
        if (allowedVersions != null) {
            val bundled = bundledManifest.versions.map { it.versionNumber }
            if (bundled.size != bundled.toSet().size || bundled.toSet() != allowedVersions) {
                return@withContext refused(
                    pluginId,
                    "The bundled package holds version(s) ${
                        bundled.sorted().joinToString()
                    }, but the project lists ${allowedVersions.sorted().joinToString()}.",
                )
            }
        }

        // Every bundled entry except the manifest is read into memory before the lock is taken.
        val bundledEntries = extractFileEntries(bundledPackage) { name ->
            name != "manifest.json"
        }

        val libraryFile = packageFileFor(pluginId)
        var createdPackage = false
        val outcomes = packageWriteMutex.withLock {
            val libraryManifest = readManifest(libraryFile)
            val now = System.currentTimeMillis()
            // The library has no readable package under this id, so the bundle is stored whole and
            // every version keeps its number.
            if (libraryManifest == null) {
                // No copy under this id: the whole bundle becomes the library package.
                val aligned = bundledManifest.copy(workerPluginId = pluginId, updatedAt = now)
                rewritePackageLocked(
                    libraryFile,
                    bundledEntries + ("manifest.json" to
                        json.encodeToString(
                            WorkerPluginPackageManifest.serializer(), aligned
                        ).toByteArray(Charsets.UTF_8)),
                )
                createdPackage = true
                return@withLock bundledManifest.versions.map { version ->
                    ImportedVersionOutcome.Appended(pluginId, version.versionNumber, version.versionNumber)
                }
            }

            // Fingerprint the library's built versions, so a byte-identical bundled version
            // is linked to them instead of being copied again.
            val libraryFiles = ZipFile(libraryFile).use { zip ->
                fun bytes(path: String?): ByteArray? =
                    path?.let { zip.getEntry(it) }?.let { zip.readBytesEntry(it) }
                libraryManifest.versions
                    .filter {
                        it.status == WorkerPluginVersionStatus.BUILT && it.jarPath != null
                    }
                    .associate { version ->
                        version.versionNumber to ProjectBundleHasher.hash(
                            bytes(version.sourcePath),
                            bytes(version.buildGradlePath),
                            bytes(version.jarPath),
                        )
                    }
            }

            // New content is appended under fresh version numbers; the library's
            // `latestVersion` is left as it is.
            var nextVersion = maxOf(
                libraryManifest.latestVersion,
                libraryManifest.versions.maxOfOrNull { it.versionNumber } ?: 0,
            ) + 1
            val copiedEntries = mutableMapOf<String, ByteArray>()
            val appended = mutableListOf<WorkerPluginVersionInfo>()
            val outcomes = mutableListOf<ImportedVersionOutcome>()
            // Bundled versions are handled in ascending order, so new numbers follow the bundle's
            // own order.
            for (bundled in bundledManifest.versions.sortedBy { it.versionNumber }) {
                val sourceBytes = bundledEntries[bundled.sourcePath]
                val gradleBytes = bundledEntries[bundled.buildGradlePath]
                val fileBytes = bundled.jarPath
                    ?.takeIf { bundled.status == WorkerPluginVersionStatus.BUILT }
                    ?.let { bundledEntries[it] }
                val digest = ProjectBundleHasher.hash(sourceBytes, gradleBytes, fileBytes)
                // Only a BUILT bundled version with a jar path can fold onto an existing version,
                // and the first library version with an equal hash wins.
                val foldedTo = if (
                    bundled.status == WorkerPluginVersionStatus.BUILT && bundled.jarPath != null
                ) libraryFiles.entries.firstOrNull { it.value == digest }?.key else null
                // A reused version adds no entries and no manifest row, only an outcome pointing
                // at the library version.
                if (foldedTo != null) {
                    outcomes += ImportedVersionOutcome.Reused(
                        pluginId, bundled.versionNumber, foldedTo,
                    )
                    continue
                }
                val newNumber = nextVersion++
                val oldDir = versionDir(bundled.versionNumber) + "/"
                val newDir = versionDir(newNumber) + "/"
                // Moves a path under the old version directory to the new one.
                fun remap(path: String?): String? =
                    path?.let { if (it.startsWith(oldDir)) newDir + it.removePrefix(oldDir) else it }
                // The trailing slash on oldDir keeps "versions/v1/" from also copying
                // "versions/v10/" entries.
                bundledEntries.forEach { (name, bytes) ->
                    if (name.startsWith(oldDir)) copiedEntries[newDir + name.removePrefix(oldDir)] = bytes
                }
                // A BUILT version whose jar is missing from the bundle lands as DRAFT, as does
                // any version that was not built.
                val importedJar = bundled.status == WorkerPluginVersionStatus.BUILT &&
                    bundled.jarPath != null && bundled.jarPath in bundledEntries
                // sourcePath and buildGradlePath are non-null Strings, so remap returns non-null
                // for them.
                appended += bundled.copy(
                    versionNumber = newNumber,
                    status = if (importedJar) WorkerPluginVersionStatus.BUILT
                        else WorkerPluginVersionStatus.DRAFT,
                    changelog = bundled.changelog.ifBlank {
                        "Imported from a project package (was v${bundled.versionNumber})."
                    },
                    sourcePath = remap(bundled.sourcePath)!!,
                    buildGradlePath = remap(bundled.buildGradlePath)!!,
                    jarPath = if (importedJar) remap(bundled.jarPath) else null,
                    // Only a build log that was copied along keeps its path.
                    buildLogPath = remap(bundled.buildLogPath)
                        ?.takeIf { it in copiedEntries },
                    schemaPath = remap(bundled.schemaPath),
                )
                outcomes += ImportedVersionOutcome.Appended(pluginId, bundled.versionNumber, newNumber)
            }

            // When every version was reused, the package is not rewritten at all.
            if (appended.isNotEmpty()) {
                val merged = libraryManifest.copy(
                    versions = (libraryManifest.versions + appended).sortedBy { it.versionNumber },
                    updatedAt = now,
                )
                rewritePackageLocked(
                    libraryFile,
                    copiedEntries +
                        ("manifest.json" to
                            json.encodeToString(
                                WorkerPluginPackageManifest.serializer(), merged
                            ).toByteArray(Charsets.UTF_8)),
                )
            }
            outcomes
        }
        // Provenance is recorded only for a worker this merge created; an existing worker
        // keeps its own origin.
        if (createdPackage) writeProvenanceQuietly(pluginId, WorkerOrigin.IMPORTED)
        // The library changed only if something was appended.
        if (outcomes.any { it is ImportedVersionOutcome.Appended }) signalLibraryChanged()
        ImportedWorkerMerge(pluginId, outcomes)
    }

    /**
     * Persists a build failure: the version becomes [WorkerPluginVersionStatus.BUILD_FAILED] with
     * its output log stored under the version dir.
     */
    suspend fun markVersionBuildFailed(
        workerPluginId: String,
        versionNumber: Int,
        error: String,
    ): WorkerPluginVersionInfo? {
        // The id is canonicalised before the lookup, like the other entry points.
        val workerId = WorkerIdResolver.canonicalPluginId(workerPluginId)
        val source = packageFileFor(workerId)
        val updatedVersion = packageWriteMutex.withLock {
            // These returns leave markVersionBuildFailed from inside the inline withLock, which
            // still releases the mutex; no signal is sent and null is returned.
            val manifest = readManifest(source) ?: return null
            val existing = manifest.versions.firstOrNull { it.versionNumber == versionNumber } ?: return null
            val now = System.currentTimeMillis()
            // The log always lands at "versions/vN/build-log.txt", replacing any earlier log for
            // that version.
            val buildLogPath = "${versionDir(versionNumber)}/build-log.txt"
            val updatedVersion =
                existing.copy(status = WorkerPluginVersionStatus.BUILD_FAILED, buildLogPath = buildLogPath)
            val updatedManifest =
                manifest.copy(
                    updatedAt = now,
                    versions =
                        manifest.versions.map { if (it.versionNumber == versionNumber) updatedVersion else it },
                )
            // One rewrite stores both the updated manifest and the log text, so the status and its
            // log change together.
            rewritePackageLocked(
                packageFile = source,
                entries =
                    mapOf(
                        "manifest.json" to
                            json.encodeToString(WorkerPluginPackageManifest.serializer(), updatedManifest)
                                .toByteArray(Charsets.UTF_8),
                        buildLogPath to error.toByteArray(Charsets.UTF_8),
                    ),
            )
            updatedVersion
        }
        signalLibraryChanged()
        return updatedVersion
    }

    /** Stores a freshly built JAR as [versionNumber] of the worker's package (the worker designer's build). */
    suspend fun addBuiltJar(
        workerPluginId: String,
        workerPluginName: String,
        versionNumber: Int,
        builtJarFile: File,
        workerPluginCode: String,
        buildGradleCode: String,
        changelog: String,
        buildOutput: String,
        readme: String,
    ): WorkerPluginVersionInfo = addBuiltJarVersion(
        builtJarFile, workerPluginId, versionNumber, workerPluginCode, changelog, workerPluginName, buildGradleCode, buildOutput, readme,
    )

    /**
     * LATEST_VERSION_DIR names the folder mergeBundledIntoExisting keeps in sync.
     * MAX_DECOMPRESSED_BYTES (150 MiB) caps each entry read, and MAX_ZIP_ENTRIES caps filtered
     * entries in byte-array extraction.
     */
    companion object {
        const val PACKAGE_EXTENSION = "ipek"
        internal const val PLUGIN_MANIFEST_JSON = "manifest.json"
        internal const val LATEST_VERSION_DIR = "v-latest"
        internal const val MAX_DECOMPRESSED_BYTES = 150L * 1024 * 1024
        internal const val MAX_ZIP_ENTRIES = 2_000
        private const val MANIFEST_PATH = "manifest.json"
        private const val README_PATH = "README.md"
        // Default index resource read by listPackagesWithBundledInstalled; bundled package paths
        // resolve relative to its folder.
        internal const val BUNDLED_INDEX_PATH = "builtin-workers/index.txt"
        private const val VENDOR_ID_PREFIX = "run.ipek."
        private const val MAX_PACKAGE_BYTES = 262144000L
        private const val MAX_PACKAGE_ENTRY_COUNT = 2000
        private const val MAX_PACKAGE_ENTRY_BYTES = 157286400L
        private const val MAX_PACKAGE_UNCOMPRESSED_BYTES = 524288000L
    }
}

/**
 * The single caps instance that requirePackageWithinCaps checks archives on disk against.
 */
private val WORKER_PACKAGE_CAPS = WorkerPackageCaps()

/**
 * Defaults: 250 MiB per archive, 2,000 file entries, 150 MiB per entry and 500 MiB expanded in
 * total.
 */
private data class WorkerPackageCaps(
    val maxPackageBytes: Long = 250L * 1024L * 1024L,
    val maxEntries: Int = 2_000,
    val maxEntryBytes: Long = 150L * 1024L * 1024L,
    val maxExpandedBytes: Long = 500L * 1024L * 1024L,
)
