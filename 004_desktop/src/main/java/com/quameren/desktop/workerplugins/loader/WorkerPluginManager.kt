/*
 * Loads versioned worker packages as separate JARs and turns each into a worker type plus an
 * executor adapter, keeping both registries and two observable maps in step. loadPackageVersion,
 * replacePackageVersion and getOrLoadPlugin extract a package JAR through the package manager and
 * hand it to loadExtractedPackageJar. That method reads and checks the manifest, opens a
 * PluginClassLoader, extracts the schema and registers the result. Loading and unloading run under
 * one mutex and update _loadedPluginVersions (one entry per runtime id) and _loadedPlugins (the
 * highest loaded version per plugin id) together. initialize prepares the package directory and,
 * for the default directory only, installs bundled packages and migrates legacy ones.
 */
package com.quameren.desktop.workerplugins.loader

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.models.WorkerPluginCompatibilityWarning
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.workerplugin.sdk.WorkerExecutor
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.russhwolf.settings.Settings
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runtime manager for external worker plugins.
 *
 * Loads installed worker package versions into their own class loaders and
 * registers them with the WorkerTypeRegistry and ExecutorRegistry.
 */
class WorkerPluginManager(
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val executorRegistry: ExecutorRegistry,
    private val schemaExtractor: WorkerPluginSchemaExtractor,
    private val settings: Settings,
    private val manifestReader: JarManifestReader = JarManifestReader(),
    private val packageManager: WorkerPluginPackageManager = WorkerPluginPackageManager(manifestReader = manifestReader),
    private val pinnedArtifactsProvider: (List<PinnedArtifactRef>) -> List<PinnedArtifact> = { emptyList() },
    private val projectDatastoreService: ProjectDbStore? = null,  // Project database store service
    private val runtimeLeaseRegistry: WorkerRuntimeManager? = null
) {
    // Serializes loadExtractedPackageJar and unloadPlugin, so map checks and the registry changes
    // that follow them see one consistent state. The public load helpers read the maps before the
    // lock is taken, so loadExtractedPackageJar repeats its checks inside it. Kotlin's Mutex is
    // not reentrant, so code holding it must not call either of these methods.
    private val mutex = Mutex()

    // Currently loaded plugins (pluginId -> LoadedPlugin)
    private val _loadedPlugins = MutableStateFlow<Map<String, LoadedWorkerPlugin>>(emptyMap())
    // Keyed by canonical plugin id; each value is the loaded version with the highest
    // versionNumber for that id, as picked by chooseLatestLoaded, so it changes whenever
    // _loadedPluginVersions does.
    val loadedPlugins: StateFlow<Map<String, LoadedWorkerPlugin>> = _loadedPlugins.asStateFlow()

    // Keyed by runtime worker type id, with one entry per loaded package version; _loadedPlugins
    // is derived from this map.
    private val _loadedPluginVersions = MutableStateFlow<Map<String, LoadedWorkerPlugin>>(emptyMap())
    val loadedPluginVersions: StateFlow<Map<String, LoadedWorkerPlugin>> = _loadedPluginVersions.asStateFlow()

    // Plugin directory (canonical storage via AppPaths)
    private var pluginsDirectory: File = AppPaths.workerPluginsDir()

    /**
     * Initialize the manager: prepare the plugins directory and, when no custom
     * directory is given, install bundled packages and migrate legacy ones.
     * Call this once at app startup.
     */
    suspend fun initialize(pluginsDir: File? = null) {
        // With no argument, the package manager's library directory replaces the AppPaths default
        // set at construction.
        pluginsDirectory = pluginsDir ?: packageManager.workerLibraryDir

        // Ensure directory exists
        if (!pluginsDirectory.exists()) {
            pluginsDirectory.mkdirs()
            println("[PluginManager] Created plugins directory: ${pluginsDirectory.absolutePath}")
        }

        // A caller-supplied directory stops here: bundled install, legacy migration and metadata
        // backfill only run against the package manager's own library.
        if (pluginsDir != null) return

        // Bundled packages are read through the class loader that loaded
        // WorkerPluginPackageManager, at its BUNDLED_INDEX_PATH; the returned list is only logged
        // when it is non-empty.
        val installedBundled = packageManager.installBundledPackages(WorkerPluginPackageManager::class.java.classLoader, WorkerPluginPackageManager.BUNDLED_INDEX_PATH)
        if (installedBundled.isNotEmpty()) {
            println("[PluginManager] Installed/updated ${installedBundled.size} bundled worker package(s)")
        }

        // Migration reports two lists, legacy packages adopted under canonical ids and superseded
        // ones merged and removed; each list is logged only when it is non-empty.
        val migration = packageManager.migrateLegacyPackages()
        if (migration.adopted.isNotEmpty()) {
            println("[PluginManager] Adopted pre-rename worker package(s) under canonical ids: ${migration.adopted.joinToString()}")
        }
        if (migration.removed.isNotEmpty()) {
            println("[PluginManager] Merged + removed superseded legacy worker package(s): ${migration.removed.joinToString()}")
        }

        // Backfill display names + colors onto local packages. Failures are ignored.
        val backfilled = runCatching { packageManager.backfillPresentationMetadata() }.getOrDefault(emptyList())
        if (backfilled.isNotEmpty()) {
            println("[PluginManager] Backfilled presentation metadata for: ${backfilled.joinToString()}")
        }
    }

    /**
     * Does nothing; package versions are loaded on demand.
     */
    suspend fun refreshPlugins() {
    }

    // Loads one extracted JAR as the version named by runtimeWorkerTypeId and registers it, all
    // under the mutex. Each stage logs its duration under an increasing step number. Expected
    // failures return a WorkerPluginLoadResult instead of throwing, and the outer catch turns
    // anything else into a Failure. With replaceExisting set, a loaded record for the same runtime
    // id is swapped out; otherwise such a record yields AlreadyLoaded.
    internal suspend fun loadExtractedPackageJar(
        jarFile: File,
        runtimeWorkerTypeId: String,
        versionNumber: Int,
        replaceExisting: Boolean = false
    ): WorkerPluginLoadResult {
        return mutex.withLock {
            val loadStartTime = System.currentTimeMillis()
            println("[PluginManager] ========== LOAD PACKAGE VERSION START ==========")
            println("[PluginManager] Runtime JAR artifact: ${jarFile.absolutePath}")
            println("[PluginManager] Runtime JAR exists: ${jarFile.exists()}, size: ${jarFile.length()} bytes")

            try {
                var step = 1
                var stepStart = System.currentTimeMillis()
                // readManifest returns a Result; a failure ends the load before any class loader
                // exists, so nothing needs closing.
                val manifestResult = manifestReader.readManifest(jarFile)
                manifestResult.getOrElse { error ->
                    println("[PluginManager] Worker ${step}: FAILED (${System.currentTimeMillis() - stepStart}ms) - ${error.message}")
                    return@withLock WorkerPluginLoadResult.Failure(jarFile, error, "Failed to read manifest: ${error.message}")
                }
                val readManifest = manifestResult.getOrThrow()
                // The plugin id is canonicalized, so _loadedPlugins keys and the later schema id
                // agree whatever form of the id the JAR carries.
                val manifest = readManifest.copy(
                    workerPluginId = WorkerIdResolver.canonicalPluginId(readManifest.workerPluginId)
                )
                println("[PluginManager] Worker ${step}: Read manifest (${System.currentTimeMillis() - stepStart}ms)")
                println("[PluginManager]   Plugin-Id: ${manifest.workerPluginId}")
                println("[PluginManager]   Plugin-Class: ${manifest.workerPluginClass}")
                println("[PluginManager]   Plugin-Name: ${manifest.pluginName}")
                step++

                val compatibilityWarnings = mutableListOf<WorkerPluginCompatibilityWarning>()

                stepStart = System.currentTimeMillis()
                // The lookup uses the runtime id the caller passed in, not the id from the
                // manifest.
                val existingVersion = _loadedPluginVersions.value[runtimeWorkerTypeId]
                if (existingVersion != null && !replaceExisting) {
                    println("[PluginManager] Worker ${step}: Already loaded (${System.currentTimeMillis() - stepStart}ms)")
                    return@withLock WorkerPluginLoadResult.AlreadyLoaded(runtimeWorkerTypeId)
                }
                // If assertNotInUse throws, the outer catch turns it into a Failure before any
                // class loader is created or any registration changes.
                if (existingVersion != null && replaceExisting) {
                    runtimeLeaseRegistry?.assertNotInUse(runtimeWorkerTypeId)
                }
                println("[PluginManager] Worker ${step}: Check loaded (${System.currentTimeMillis() - stepStart}ms) - OK")
                step++

                stepStart = System.currentTimeMillis()
                // A worker type that is already in the registry but absent from the version map
                // was not loaded through this map, so it is left alone and reported as
                // AlreadyLoaded. When replacing, this check is skipped because the registry entry
                // belongs to existingVersion.
                if (existingVersion == null && workerTypeRegistry.contains(runtimeWorkerTypeId)) {
                    println("[PluginManager] Worker ${step}: Already registered (${System.currentTimeMillis() - stepStart}ms)")
                    return@withLock WorkerPluginLoadResult.AlreadyLoaded(runtimeWorkerTypeId)
                }
                println("[PluginManager] Worker ${step}: Check registered (${System.currentTimeMillis() - stepStart}ms) - OK")
                step++

                stepStart = System.currentTimeMillis()
                val manifestSdkVersion = manifest.sdkVersion
                // Manifests without an SDK version are rejected outright, and the required SDK is
                // reported as the fixed text "unknown (pre-2.0)".
                if (manifestSdkVersion == null) {
                    println("[PluginManager] Worker ${step}: SDK version missing (${System.currentTimeMillis() - stepStart}ms)")
                    return@withLock WorkerPluginLoadResult.IncompatibleSdk(
                        workerPluginId = manifest.workerPluginId,
                        requiredSdk = "unknown (pre-2.0)",
                        currentSdk = SDK_VERSION
                    )
                }
                // See isCompatibleSdkVersion: with host 3.4.0, a plugin declaring 3.2 passes,
                // while 3.5.0 or 1.8 fails.
                if (!isCompatibleSdkVersion(manifestSdkVersion)) {
                    println("[PluginManager] Worker ${step}: SDK incompatible (${System.currentTimeMillis() - stepStart}ms)")
                    return@withLock WorkerPluginLoadResult.IncompatibleSdk(
                        workerPluginId = manifest.workerPluginId,
                        requiredSdk = manifestSdkVersion,
                        currentSdk = SDK_VERSION
                    )
                }
                println("[PluginManager] Worker ${step}: SDK check (${System.currentTimeMillis() - stepStart}ms) - OK")
                step++

                stepStart = System.currentTimeMillis()
                val jarUrl = jarFile.toURI().toURL()
                // The loader gets this class's own loader as its parent. Every later failure path
                // closes it, so the JAR is not left open by a rejected load.
                val classLoader = PluginClassLoader(
                    jarUrl,
                    this::class.java.classLoader
                )
                println("[PluginManager] Worker ${step}: Create ClassLoader (${System.currentTimeMillis() - stepStart}ms)")
                step++

                stepStart = System.currentTimeMillis()
                // The cast is unchecked and only changes the static type, so a class that does not
                // implement WorkerExecutor is not rejected at this point.
                val executorClass = try {
                    @Suppress("UNCHECKED_CAST")
                    (classLoader.loadClass(manifest.workerPluginClass) as Class<out WorkerExecutor>)
                } catch (e: Exception) {
                    println("[PluginManager] Worker ${step}: FAILED (${System.currentTimeMillis() - stepStart}ms) - ${e.message}")
                    e.printStackTrace()
                    runCatching { classLoader.close() }
                    return@withLock WorkerPluginLoadResult.Failure(jarFile, e, "Failed to load plugin class: ${e.message}")
                }
                println("[PluginManager] Worker ${step}: Load class (${System.currentTimeMillis() - stepStart}ms)")
                step++

                stepStart = System.currentTimeMillis()
                // Schema extraction works on the loaded executor's KClass; any exception is
                // reported as a Failure after the new loader is closed.
                val rawSchema = try {
                    schemaExtractor.extract(executorClass.kotlin)
                } catch (e: Exception) {
                    println("[PluginManager] Worker ${step}: FAILED (${System.currentTimeMillis() - stepStart}ms) - ${e.message}")
                    e.printStackTrace()
                    runCatching { classLoader.close() }
                    return@withLock WorkerPluginLoadResult.Failure(jarFile, e, "Failed to extract schema: ${e.message}")
                }
                // The schema's metadata id is canonicalized the same way as the manifest id, and
                // the rest of the schema is left unchanged.
                val schema = rawSchema.copy(
                    metadata = rawSchema.metadata.copy(
                        id = WorkerIdResolver.canonicalPluginId(rawSchema.metadata.id)
                    )
                )
                println("[PluginManager] Worker ${step}: Extract schema (${System.currentTimeMillis() - stepStart}ms)")
                step++

                stepStart = System.currentTimeMillis()
                // isBuiltin is false for every record made here, so unloadPlugin can always remove
                // these versions.
                val loadedPlugin = LoadedWorkerPlugin(
                    manifest = manifest,
                    jarFile = jarFile,
                    classLoader = classLoader,
                    executorClass = executorClass,
                    schema = schema,
                    isBuiltin = false,
                    runtimeWorkerTypeId = runtimeWorkerTypeId,
                    versionNumber = versionNumber,
                    compatibilityWarnings = compatibilityWarnings
                )
                println("[PluginManager] Worker ${step}: Create record (${System.currentTimeMillis() - stepStart}ms)")
                step++

                stepStart = System.currentTimeMillis()
                // Only a replacement takes a mutation lease over the runtime id. If beginMutation
                // throws, the new loader is closed and the old version stays registered untouched.
                // Without a lease registry the lease is null and the swap goes ahead.
                val replacementLease = if (existingVersion != null) {
                    try {
                        runtimeLeaseRegistry?.beginMutation(listOf(runtimeWorkerTypeId))
                    } catch (e: Exception) {
                        runCatching { classLoader.close() }
                        return@withLock WorkerPluginLoadResult.Failure(
                            jarFile,
                            e,
                            "Worker version is currently in use and cannot be replaced: ${e.message}"
                        )
                    }
                } else {
                    null
                }
                try {
                    // The old registrations are removed first so that registerPlugin can add the
                    // same runtime id again.
                    if (existingVersion != null) {
                        workerTypeRegistry.unregister(runtimeWorkerTypeId)
                        executorRegistry.unregister(runtimeWorkerTypeId)
                    }
                    try {
                        registerPlugin(loadedPlugin)
                    } catch (e: Exception) {
                        // On failure the partial registration is cleared and, for a replacement,
                        // the previous record is registered again. Its class loader is still open
                        // because it is closed only after success further down. An exception from
                        // this re-registration passes through the finally block to the outer
                        // catch.
                        workerTypeRegistry.unregister(runtimeWorkerTypeId)
                        executorRegistry.unregister(runtimeWorkerTypeId)
                        if (existingVersion != null) {
                            registerPlugin(existingVersion)
                        }
                        runCatching { classLoader.close() }
                        return@withLock WorkerPluginLoadResult.Failure(
                            jarFile,
                            e,
                            "Failed to register replacement worker: ${e.message}"
                        )
                    }
                    println("[PluginManager] Worker ${step}: Register (${System.currentTimeMillis() - stepStart}ms)")
                    step++

                    stepStart = System.currentTimeMillis()
                    // Both maps are updated only after registration succeeds, the version map
                    // first and then the per-plugin latest map.
                    _loadedPluginVersions.value = _loadedPluginVersions.value + (runtimeWorkerTypeId to loadedPlugin)
                    _loadedPlugins.value = _loadedPlugins.value.let { plugins ->
                        val current = plugins[manifest.workerPluginId]
                        // A replaced record for this same runtime id is left out of the
                        // comparison, so the new record always takes its place. Against a
                        // different loaded version, the higher versionNumber wins: loading v2
                        // while v5 is current keeps v5.
                        val toCompare = current?.takeIf { it.runtimeWorkerTypeId != runtimeWorkerTypeId }
                        plugins + (manifest.workerPluginId to chooseLatestLoaded(toCompare, loadedPlugin))
                    }
                    // The old loader is closed only now, after the new version is registered and
                    // published, which is what lets the rollback above reuse the old record.
                    if (existingVersion != null) {
                        runCatching {
                            (existingVersion.classLoader as? PluginClassLoader)?.close()
                        }.onFailure { error ->
                            println("[PluginManager] Replaced classloader did not close cleanly: ${error.message}")
                        }
                        // The old JAR is deleted only when it is a different file; if extraction
                        // produced the same path, deleting it would remove the JAR the new loader
                        // is using.
                        if (existingVersion.jarFile != jarFile) {
                            runCatching { existingVersion.jarFile.delete() }
                        }
                    }
                } finally {
                    // The lease is released both after a successful swap and when a registration
                    // failure returns early.
                    replacementLease?.close()
                }
                println("[PluginManager] Worker ${step}: Update map (${System.currentTimeMillis() - stepStart}ms)")

                val totalDuration = System.currentTimeMillis() - loadStartTime
                println("[PluginManager] ========== LOAD PACKAGE VERSION SUCCESS (total: ${totalDuration}ms) ==========")
                WorkerPluginLoadResult.Success(loadedPlugin)
            } catch (e: Exception) {
                println("[PluginManager] ERROR: ${e.message}")
                e.printStackTrace()
                WorkerPluginLoadResult.Failure(jarFile, e, "Unexpected error: ${e.message}")
            }
        }
    }

    /**
     * Unload a plugin by its runtime worker type ID or plugin ID.
     * Built-in workers cannot be unloaded.
     */
    suspend fun unloadPlugin(runtimeWorkerTypeId: String): Boolean {
        // Accepts either a runtime worker type id or a plugin id. A loaded runtime id unloads just
        // that version. A well-formed runtime id that is not loaded returns false without changing
        // anything. Any other string is treated as a plugin id and unloads every loaded version
        // whose workerPluginId matches.
        return mutex.withLock {
            val canonicalRuntimeWorkerTypeId = WorkerIdResolver.canonicalRuntimeId(runtimeWorkerTypeId)
            val workerPluginId = WorkerIdResolver.canonicalPluginId(
                WorkerVersionKey.basePluginId(runtimeWorkerTypeId)
            )
            val isRuntimeId = WorkerVersionKey.parseRuntimeId(canonicalRuntimeWorkerTypeId) != null
            val runtimeIds = when {
                canonicalRuntimeWorkerTypeId in _loadedPluginVersions.value -> listOf(canonicalRuntimeWorkerTypeId)
                isRuntimeId -> emptyList()
                else -> _loadedPluginVersions.value.values
                    .filter { it.workerPluginId == workerPluginId }
                    .map { it.runtimeWorkerTypeId }
            }
            // Returns false when nothing matches, before any lease is taken or registry touched.
            if (runtimeIds.isEmpty()) return@withLock false

            val versions = runtimeIds.mapNotNull { runtimeId ->
                _loadedPluginVersions.value[runtimeId]?.let { runtimeId to it }
            }

            // Builtin versions are only logged and skipped; if every match is builtin, the method
            // returns false.
            versions.forEach { (registeredRuntimeId, plugin) ->
                if (plugin.isBuiltin) {
                    println("[PluginManager] Cannot unload builtin plugin: $registeredRuntimeId")
                }
            }

            val unloadable = versions.filter { (_, plugin) -> !plugin.isBuiltin }
            if (unloadable.isEmpty()) return@withLock false

            // The lease is optional; versions are unloaded with or without it.
            (runtimeLeaseRegistry?.beginMutation(unloadable.map { it.first })).use {
                // Each version leaves both registries before its loader is closed and its map
                // entry is removed. A close failure is logged and does not stop the loop.
                unloadable.forEach { (registeredRuntimeId, plugin) ->
                    workerTypeRegistry.unregister(registeredRuntimeId)
                    executorRegistry.unregister(registeredRuntimeId)
                    runCatching {
                        (plugin.classLoader as? PluginClassLoader)?.close()
                    }.onFailure { error ->
                        println("[PluginManager] Unloaded classloader did not close cleanly: ${error.message}")
                    }
                    _loadedPluginVersions.value =
                        _loadedPluginVersions.value - registeredRuntimeId
                    println("[PluginManager] Unloaded plugin: $registeredRuntimeId")
                }
            }
            // The latest map is recomputed because the removed version may have been the latest
            // for its plugin id. For example, unloading v5 leaves v3 in its place if v3 is still
            // loaded, and a plugin id with no versions left drops out.
            rebuildLatestLoadedPlugins()
            true
        }
    }

    /**
     * Unload all plugins and delete their runtime JARs.
     * Built-in workers are not affected.
     */
    suspend fun unloadAllPlugins() {
        // A snapshot of the keys is taken because unloadPlugin changes the map during the loop;
        // entries that are already gone when reached are skipped.
        val pluginsToUnload = _loadedPluginVersions.value.keys.toList()
        pluginsToUnload.forEach { runtimeWorkerTypeId ->
            val loadedPlugin = _loadedPluginVersions.value[runtimeWorkerTypeId] ?: return@forEach
            if (loadedPlugin.isBuiltin) return@forEach
            // The JAR path is captured before unloading, since the record can no longer be reached
            // through the map afterwards.
            val runtimeJar = loadedPlugin.jarFile
            // Each key is a runtime id, so only that version is unloaded, and the mutex is taken
            // per call rather than across the whole loop.
            unloadPlugin(runtimeWorkerTypeId)
            if (runtimeJar.exists()) {
                try {
                    runtimeJar.delete()
                    println("[PluginManager] Deleted runtime JAR artifact: ${runtimeJar.absolutePath}")
                } catch (e: Exception) {
                    println("[PluginManager] Failed to delete runtime JAR artifact: ${e.message}")
                }
            }
        }
    }

    /**
     * Load a specific installed package version into a runtime executor.
     */
    suspend fun loadPackageVersion(pluginId: String, versionNumber: Int): WorkerPluginLoadResult {
        // Runtime ids are built from the canonical plugin id, so differently written ids for the
        // same plugin map to one entry.
        val basePluginId = WorkerIdResolver.canonicalPluginId(pluginId)
        val runtimeId = WorkerVersionKey.runtimeId(basePluginId, versionNumber)
        // This check runs without the mutex as a shortcut that avoids extracting again;
        // loadExtractedPackageJar repeats it under the lock.
        if (_loadedPluginVersions.value[runtimeId] != null) {
            return WorkerPluginLoadResult.AlreadyLoaded(runtimeId)
        }

        val extractedJar = try {
            packageManager.extractJar(basePluginId, versionNumber)
        } catch (e: Exception) {
            // Extraction errors are returned as a Failure before any class loading or
            // registration.
            return WorkerPluginLoadResult.Failure(File(""), e, "Failed to extract worker package version: ${e.message}")
        }

        return loadExtractedPackageJar(
            jarFile = extractedJar,
            runtimeWorkerTypeId = runtimeId,
            versionNumber = versionNumber
        )
    }

    // Works like loadPackageVersion but has no loaded-version shortcut and sets replaceExisting,
    // so a loaded copy of this version is swapped for a freshly extracted one. When none is
    // loaded, it behaves like a normal load.
    suspend fun replacePackageVersion(pluginId: String, versionNumber: Int): WorkerPluginLoadResult {
        val basePluginId = WorkerIdResolver.canonicalPluginId(pluginId)
        val runtimeId = WorkerVersionKey.runtimeId(basePluginId, versionNumber)
        val extractedJar = try {
            packageManager.extractJar(basePluginId, versionNumber)
        } catch (e: Exception) {
            return WorkerPluginLoadResult.Failure(
                File(""),
                e,
                "Failed to extract replacement worker package version: ${e.message}"
            )
        }

        return loadExtractedPackageJar(
            jarFile = extractedJar,
            runtimeWorkerTypeId = runtimeId,
            versionNumber = versionNumber,
            replaceExisting = true
        )
    }

    // Returns a loaded plugin, loading a package version on demand. The version comes from the
    // argument, else from WorkerVersionKey.versionNumber of the canonical runtime id, else from
    // the package's latestVersion. With none of these it returns null.
    suspend fun getOrLoadPlugin(pluginId: String, versionNumber: Int? = null): LoadedWorkerPlugin? {
        val basePluginId = WorkerIdResolver.canonicalBasePluginId(pluginId)
        val inferredVersion = versionNumber ?: WorkerVersionKey.versionNumber(WorkerIdResolver.canonicalRuntimeId(pluginId))
        // A known version must be that version: getPlugin would fall back to another loaded one.
        val existing = if (inferredVersion != null) {
            _loadedPluginVersions.value[WorkerVersionKey.runtimeId(basePluginId, inferredVersion)]
        } else {
            getPlugin(pluginId)
        }
        existing?.let { return it }

        // Reading the package manifest is wrapped in runCatching, so a missing package or a read
        // error ends in null rather than an exception.
        val version = inferredVersion
            ?: runCatching { packageManager.getPackage(basePluginId)?.manifest?.latestVersion }.getOrNull()
            ?: return null
        // The load result is not inspected; the map lookup below gives null when loading failed
        // and the record when it succeeded or was already present.
        loadPackageVersion(basePluginId, version)
        return _loadedPluginVersions.value[WorkerVersionKey.runtimeId(basePluginId, version)]
    }

    /**
     * Get a loaded plugin by runtime worker type ID.
     */
    fun getPlugin(runtimeWorkerTypeId: String): LoadedWorkerPlugin? {
        // Tries the exact loaded version first. If the id does not parse as a runtime id, or that
        // version is not loaded, it returns the latest loaded version stored under the canonical
        // plugin id derived from the same string.
        val canonicalRuntimeWorkerTypeId = WorkerIdResolver.canonicalRuntimeId(runtimeWorkerTypeId)
        val runtimeKey = WorkerVersionKey.parseRuntimeId(canonicalRuntimeWorkerTypeId)
        if (runtimeKey != null) {
            _loadedPluginVersions.value[runtimeKey.runtimeId]?.let { return it }
        }
        val workerPluginId = WorkerIdResolver.canonicalPluginId(canonicalRuntimeWorkerTypeId)
        return _loadedPlugins.value[workerPluginId]
    }

    /**
     * Check if a plugin is currently loaded.
     */
    fun isPluginLoaded(runtimeWorkerTypeId: String): Boolean {
        // Unlike getPlugin, a runtime id here is checked only against that exact version, with no
        // fallback to another loaded version.
        val canonicalRuntimeWorkerTypeId = WorkerIdResolver.canonicalRuntimeId(runtimeWorkerTypeId)
        val runtimeKey = WorkerVersionKey.parseRuntimeId(canonicalRuntimeWorkerTypeId)
        return if (runtimeKey != null) {
            _loadedPluginVersions.value.containsKey(runtimeKey.runtimeId)
        } else {
            val workerPluginId = WorkerIdResolver.canonicalPluginId(canonicalRuntimeWorkerTypeId)
            _loadedPlugins.value.containsKey(workerPluginId)
        }
    }

    /**
     * Get the plugins directory.
     */
    fun getPluginsDirectory(): File = pluginsDirectory

    // Builds the worker type from schema metadata under the runtime id, with a fixed extension
    // icon and the metadata name as both display name and log tag. It then registers an executor
    // adapter under the same id.
    private fun registerPlugin(plugin: LoadedWorkerPlugin) {
        val workerType = WorkerType(
            id = plugin.runtimeWorkerTypeId,
            displayName = plugin.schema.metadata.name,
            description = plugin.schema.metadata.description,
            color = Color(plugin.schema.metadata.color),
            icon = Icons.Filled.Extension,
            logTag = plugin.schema.metadata.name,
            schema = plugin.schema,
            sdkVersion = plugin.manifest.sdkVersion,
            compatibilityWarnings = plugin.compatibilityWarnings
        )
        workerTypeRegistry.register(workerType)

        // The adapter gets the executor class rather than an instance, together with the shared
        // settings, the pinned-artifact provider and the optional project store.
        val runnerAdapter = WorkerPluginExecutorAdapter(
            runtimeWorkerTypeId = plugin.runtimeWorkerTypeId,
            workerPluginId = plugin.workerPluginId,
            workerPluginClass = plugin.executorClass,
            schema = plugin.schema,
            settings = settings,
            pinnedArtifactsProvider = pinnedArtifactsProvider,
            projectDatastoreService = projectDatastoreService,
            workerVersion = plugin.versionNumber
        )
        // If executor registration throws, the worker type is removed again so the two registries
        // stay paired, and the exception then goes on to the caller.
        try {
            executorRegistry.register(plugin.runtimeWorkerTypeId, runnerAdapter)
        } catch (e: Exception) {
            workerTypeRegistry.unregister(plugin.runtimeWorkerTypeId)
            throw e
        }
    }

    // Returns the record with the higher versionNumber, treating null as 0, and ties go to
    // candidate. For example, current v3 with candidate v2 keeps v3, current v3 with candidate v3
    // returns candidate, and no current returns candidate.
    private fun chooseLatestLoaded(
        current: LoadedWorkerPlugin?,
        candidate: LoadedWorkerPlugin
    ): LoadedWorkerPlugin {
        val currentVersion = current?.versionNumber ?: 0
        val candidateVersion = candidate.versionNumber ?: 0
        return if (candidateVersion >= currentVersion) candidate else current ?: candidate
    }

    // groupBy never yields an empty group, so reduce always has at least one element to work with.
    private fun rebuildLatestLoadedPlugins() {
        _loadedPlugins.value = _loadedPluginVersions.value.values
            .groupBy { it.workerPluginId }
            .mapValues { (_, plugins) -> plugins.reduce(::chooseLatestLoaded) }
    }

    // A plugin is compatible when its major version is at least MIN_SUPPORTED_SDK_MAJOR and it is
    // not newer than the host. With host 3.4.0, versions 2.0 and 3.4 pass, 3.4.1 and 4.0 fail as
    // newer, 1.9 fails on its major, and an unparsable string fails.
    private fun isCompatibleSdkVersion(pluginVersion: String): Boolean {
        val plugin = parseSdkVersion(pluginVersion) ?: return false
        val host = parseSdkVersion(SDK_VERSION) ?: return false
        return plugin.major >= MIN_SUPPORTED_SDK_MAJOR && plugin <= host
    }

    private fun parseSdkVersion(version: String): SdkVersion? {
        val parts = version.split(".")
        if (parts.size !in 1..3) return null
        if (parts.any { it.isEmpty() || it.any { ch -> !ch.isDigit() } }) return null

        // Digit-only parts can still overflow Int; toIntOrNull turns that into null, as with a
        // part of eleven nines.
        val numbers = parts.map { it.toIntOrNull() ?: return null }
        return SdkVersion(
            major = numbers.getOrElse(0) { 0 },
            minor = numbers.getOrElse(1) { 0 },
            patch = numbers.getOrElse(2) { 0 }
        )
    }

    // Ordering compares major, then minor, then patch numerically, so 3.10.0 ranks above 3.9.5.
    private data class SdkVersion(val major: Int, val minor: Int, val patch: Int) : Comparable<SdkVersion> {
        override fun compareTo(other: SdkVersion): Int =
            compareValuesBy(this, other, SdkVersion::major, SdkVersion::minor, SdkVersion::patch)
    }

    companion object {
        /**
         * The host SDK version that plugin versions are compared against, and the value reported
         * back in IncompatibleSdk results.
         */
        const val SDK_VERSION = "3.4.0"
        const val MIN_SUPPORTED_SDK_MAJOR = 2
    }
}
