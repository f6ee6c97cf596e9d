package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.data.marketplace.projects.ProjectBundleHasher
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class WorkerPluginPackageManager(
    private val paths: WorkerPluginPaths,
    private val jdkManager: JdkManager,
    private val provenanceRepository: WorkerProvenanceRepository,
    private val platformSnapshot: PlatformSnapshot,
    private val appVersionCode: Int,
    private val appVersionProvider: () -> String = { BuildConfig.APP_VERSION_NAME },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val json: Json = Json {
        prettyPrint = false
        // Unknown manifest fields are ignored rather than failing the parse.
        ignoreUnknownKeys = true
        explicitNulls = false
        // Defaults are written out, so rewritten manifests carry every field.
        encodeDefaults = true
    },
) {

    // Serializes every read-modify-write of package files.
    private val packageWriteMutex = Mutex()

    companion object

    // Refusals reject the whole package with one Refused outcome; otherwise each bundled version
    // reports whether it was appended or reused.
    suspend fun mergeImportedVersions(
        bundledPackage: File,
        expectedPluginId: String?,
        allowedVersions: Set<Int>?,
    ): ImportedWorkerMerge = withContext(ioDispatcher) {
        fun refused(name: String, reason: String) =
            ImportedWorkerMerge(name, listOf(ImportedVersionOutcome.Refused(name, reason)))
        // Size caps are checked before anything inside the archive is read.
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
        // Both ids are canonicalized before comparing, so spelling variants of one id match.
        val pluginId = WorkerIdResolver.canonicalPluginId(bundledManifest.workerPluginId)
        if (expectedPluginId != null && pluginId != WorkerIdResolver.canonicalPluginId(expectedPluginId)) {
            // A package filed under a different worker id is refused whole.
            return@withContext refused(
                expectedPluginId,
                "The bundled package declares a different worker id ($pluginId).",
            )
        }
        // The reserved-namespace check runs on the canonical id.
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
            // Duplicates are caught by size, since the set would hide them: [1, 1, 2] against {1,
            // 2} gives sizes 3 and 2 and is refused.
            if (bundled.size != bundled.toSet().size || bundled.toSet() != allowedVersions) {
                return@withContext refused(
                    pluginId,
                    "The bundled package holds version(s) ${
                        bundled.sorted().joinToString()
                    }, but the project lists ${allowedVersions.sorted().joinToString()}.",
                )
            }
        }

        // The bundle's manifest is left out because a rewritten one is always added in its place.
        val bundledEntries = extractFileEntries(bundledPackage) { name ->
            name != "manifest.json"
        }

        val libraryFile = packageFileFor(pluginId)
        // Set inside the lock and read after it to decide whether provenance is written.
        var createdPackage = false
        // The lock covers reading the library manifest, picking version numbers and rewriting the
        // file, so concurrent merges into one id cannot hand out the same number.
        val outcomes = packageWriteMutex.withLock {
            val libraryManifest = readManifest(libraryFile)
            // One timestamp is used for the whole merge.
            val now = System.currentTimeMillis()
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
                // A new package keeps its bundled numbers, so each version maps to itself.
                return@withLock bundledManifest.versions.map { version ->
                    ImportedVersionOutcome.Appended(pluginId, version.versionNumber, version.versionNumber)
                }
            }

            // Fingerprint the library's built versions, so a byte-identical bundled version
            // is linked to them instead of being copied again.
            val libraryFiles = ZipFile(libraryFile).use { zip ->
                fun bytes(path: String?): ByteArray? =
                    path?.let { zip.getEntry(it) }?.let { zip.readBytesEntry(it) }
                // Only BUILT versions with a jar are fingerprinted, so a bundled version can never
                // fold into a library draft.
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
            // Ascending order makes new numbers follow the bundled order. With latestVersion 3 and
            // library versions up to 5, bundled v2 and v4 become v6 and v7.
            for (bundled in bundledManifest.versions.sortedBy { it.versionNumber }) {
                val sourceBytes = bundledEntries[bundled.sourcePath]
                val gradleBytes = bundledEntries[bundled.buildGradlePath]
                // A jar only counts toward the digest when the version is BUILT.
                val fileBytes = bundled.jarPath
                    ?.takeIf { bundled.status == WorkerPluginVersionStatus.BUILT }
                    ?.let { bundledEntries[it] }
                val digest = ProjectBundleHasher.hash(sourceBytes, gradleBytes, fileBytes)
                // Only a BUILT bundled version with a jar can fold; if several library versions
                // share its digest, the first one found is used.
                val foldedTo = if (
                    bundled.status == WorkerPluginVersionStatus.BUILT && bundled.jarPath != null
                ) libraryFiles.entries.firstOrNull { it.value == digest }?.key else null
                if (foldedTo != null) {
                    outcomes += ImportedVersionOutcome.Reused(
                        pluginId, bundled.versionNumber, foldedTo,
                    )
                    continue
                }
                // A reused version takes no number, so appended numbers stay contiguous.
                val newNumber = nextVersion++
                val oldDir = versionDir(bundled.versionNumber) + "/"
                // The trailing slash keeps a directory from matching another directory whose name
                // merely starts with it.
                val newDir = versionDir(newNumber) + "/"
                // Moves a path under the old version directory to the new one.
                fun remap(path: String?): String? =
                    path?.let { if (it.startsWith(oldDir)) newDir + it.removePrefix(oldDir) else it }
                // Every entry under the old version directory is copied, including files the
                // manifest does not name.
                bundledEntries.forEach { (name, bytes) ->
                    if (name.startsWith(oldDir)) copiedEntries[newDir + name.removePrefix(oldDir)] = bytes
                }
                // A BUILT version whose jar is missing from the bundle lands as DRAFT, as does
                // any version that was not built.
                val importedJar = bundled.status == WorkerPluginVersionStatus.BUILT &&
                    bundled.jarPath != null && bundled.jarPath in bundledEntries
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

            // When every bundled version was reused, the library file is left untouched.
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
}
