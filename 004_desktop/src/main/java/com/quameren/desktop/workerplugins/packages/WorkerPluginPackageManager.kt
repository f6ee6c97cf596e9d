package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.core.ReleaseConfig
import com.quameren.desktop.workerplugins.loader.JarManifestReader
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceRecord
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class WorkerPluginPackageManager(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    workerLibraryDir: File = AppPaths.workerLibraryDir(),
    internal val manifestReader: JarManifestReader = JarManifestReader(),
    internal val provenanceStore: WorkerProvenanceStore = WorkerProvenanceStore(workerLibraryDir, ioDispatcher),
    private val appVersion: String = ReleaseConfig.appVersion(),
) {
    internal val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val bundledInstallMutex = Mutex()
    internal val packageWriteMutex = Mutex()

    /** Incremented whenever the library's package files change, so observers can refresh. */
    private val _libraryRevision = MutableStateFlow(0L)
    val libraryRevision: StateFlow<Long> = _libraryRevision.asStateFlow()

    internal fun signalLibraryChanged() {
        // update is atomic, so concurrent signals each raise the revision by exactly one.
        _libraryRevision.update { it + 1L }
    }

    /**
     * Every access recreates the directory if it has been removed, so callers can list or write
     * into it without checking first.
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

    suspend fun provenanceOf(packageId: String): WorkerProvenanceRecord? = provenanceStore.read(packageId)

    suspend fun deletePackage(packageId: String): Boolean =
        withContext(ioDispatcher) {
            // The scan and the delete run under the write lock, so no other package write can swap
            // the matching file between finding and removing it.
            packageWriteMutex.withLock {
                val packageFile = workerLibraryDir
                    .listFiles { file -> file.isFile && file.extension.equals(PACKAGE_EXTENSION, ignoreCase = true) }
                    .orEmpty()
                    .firstNotNullOfOrNull { file ->
                        val manifest = readManifest(file)
                        // Files whose manifest cannot be read give null and are skipped; the first
                        // file with a matching id is the one deleted.
                        if (manifest?.packageId == packageId) file else null
                    }
                    ?: return@withContext false
                // Observers are only signalled when the file was actually removed, so a failed
                // delete does not bump the revision.
                val deleted = packageFile.delete().also { deleted ->
                    if (deleted) {
                        signalLibraryChanged()
                    }
                }
                try {
                    provenanceStore.delete(packageId)
                } catch (e: Throwable) {
                    // Cancellation is rethrown so the caller's coroutine still stops, while any
                    // other failure to drop provenance is ignored and the result still reports the
                    // file deletion.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                }
                deleted
            }
        }

    /** Records provenance, ignoring any failure of the write. */
    internal suspend fun writeProvenanceQuietly(packageId: String, origin: WorkerOrigin) {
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

    suspend fun listPackages(): List<IndexedWorkerPluginPackage> = withContext(ioDispatcher) {
        // listFiles gives null when the directory cannot be read, which yields an empty list.
        val files = workerLibraryDir.listFiles { file ->
            file.isFile && file.extension.equals(PACKAGE_EXTENSION, ignoreCase = true)
        } ?: return@withContext emptyList()

        // Packages without a readable manifest are left out, and the order ignores display-name
        // case.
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
        // Bundled packages go in before migration and backfill run.
        installBundledPackages(classLoader, indexPath)
        migrateLegacyPackages()
        // Best-effort: a failure here leaves the packages unchanged.
        runCatching {
            backfillPresentationMetadata()
        }
        return listPackages()
    }

    companion object {
        const val PACKAGE_EXTENSION = "ipek"
        private const val MANIFEST_PATH = "manifest.json"
        private const val README_PATH = "README.md"
        private const val BUNDLED_INDEX_PATH = "builtin-workers/index.txt"
        private const val VENDOR_ID_PREFIX = "run.ipek."
        /**
         * Byte limits: 250 MiB per package file, 150 MiB per entry and 500 MiB uncompressed in
         * total.
         */
        private const val MAX_PACKAGE_BYTES = 262144000L
        private const val MAX_PACKAGE_ENTRY_COUNT = 2000
        private const val MAX_PACKAGE_ENTRY_BYTES = 157286400L
        private const val MAX_PACKAGE_UNCOMPRESSED_BYTES = 524288000L
    }
}
