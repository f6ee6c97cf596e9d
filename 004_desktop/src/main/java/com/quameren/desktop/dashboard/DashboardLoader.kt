/*
 * Loads a dashboard jar into its own PluginClassLoader after checking its SDK version, manifest
 * hash, file size and jar hash, and resolves its entry class as a DashboardView subtype. An
 * instance keeps at most one runtime, for the store's current manifest, and reuses it while the
 * artifact hash stays the same. It also remembers the hash of the last failed load and does not
 * retry that hash until reset. The companion functions run the same checks without any of that
 * state, using either the file in place or a temporary copy.
 */
package com.quameren.desktop.dashboard

import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.dashboard.sdk.DashboardView
import com.quameren.desktop.workerplugins.loader.PluginClassLoader
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.Closeable
import java.io.File
import java.nio.file.Files

@StabilityInferred(parameters = 0)
class DashboardLoader(
    private val store: DashboardStore,
    private val parentLoader: ClassLoader = DashboardView::class.java.classLoader,
) : Closeable {
    private val logger: KLogger = KotlinLogging.logger {}
    /**
     * Runtime last loaded by loadActive; it is closed and cleared when it is replaced, when the
     * manifest disappears, or on reset.
     */
    private var loaded: DashboardLoadedRuntime? = null
    /**
     * Artifact hash whose last load failed; loadActive returns null for it until reset or a later
     * successful load clears it.
     */
    private var failedHash: String? = null

    @Synchronized
    fun loadActive(): DashboardLoadedRuntime? {
        val manifest = store.currentManifest()
        // With no current manifest, any loaded runtime is closed so nothing stale stays in use.
        if (manifest == null) {
            unloadCurrent()
            return null
        }
        // If the loaded runtime has the same artifact hash, it is returned as is, without
        // reloading or rehashing the jar.
        loaded?.takeIf { it.manifest.artifactHash == manifest.artifactHash }?.let { return it }
        if (failedHash == manifest.artifactHash) return null
        return runCatching {
            // Always loads from a temporary copy; runCatching turns any thrown failure, including
            // the require checks, into null.
            loadArtifact(manifest, store.artifactFile(manifest), store, parentLoader, true)
        }
            .onSuccess { runtime ->
                unloadCurrent()
                // The old runtime is closed only after the new one loaded, so a failed load leaves
                // it loaded.
                loaded = runtime
                failedHash = null
            }
            .onFailure { error ->
                logger.warn(error) { "Active dashboard artifact could not be loaded" }
                failedHash = manifest.artifactHash
            }
            .getOrNull()
    }

    @Synchronized
    fun reset() {
        // Clearing failedHash lets the next loadActive retry an artifact that failed before.
        failedHash = null
        unloadCurrent()
    }

    override fun close() = reset()

    private fun unloadCurrent() {
        loaded?.close()
        loaded = null
    }

    companion object {
        /**
         * Uses the given file in place; the runtime is given no file to own.
         */
        fun load(
            manifest: DashboardTrustedManifest,
            file: File,
            store: DashboardStore,
            parentLoader: ClassLoader = DashboardView::class.java.classLoader,
        ): DashboardLoadedRuntime = loadArtifact(
            manifest = manifest,
            file = file,
            store = store,
            parentLoader = parentLoader,
            copyFile = false,
        )

        /**
         * Checks the given file, then loads a temporary copy of it that the runtime is given.
         */
        fun loadCopy(
            manifest: DashboardTrustedManifest,
            file: File,
            store: DashboardStore,
            parentLoader: ClassLoader = DashboardView::class.java.classLoader,
        ): DashboardLoadedRuntime = loadArtifact(
            manifest = manifest,
            file = file,
            store = store,
            parentLoader = parentLoader,
            copyFile = true,
        )

        private fun loadArtifact(
            manifest: DashboardTrustedManifest,
            file: File,
            store: DashboardStore,
            parentLoader: ClassLoader,
            copyFile: Boolean,
        ): DashboardLoadedRuntime {
            // Passes only for the same major version no newer than 1.5.0: "1.4.9" passes, while
            // "1.6.0" and "2.0.0" fail.
            require(isOlderVersion(manifest.sdkVersion, "1.5.0")) {
                "Dashboard requires SDK ${manifest.sdkVersion}; this app provides 1.5.0."
            }
            // The manifest's stored artifactHash must equal what
            // DashboardStore.expectedArtifactHash derives from the manifest.
            require(manifest.artifactHash == DashboardStore.expectedArtifactHash(manifest)) {
                "Dashboard manifest integrity check failed."
            }
            // Artifacts must be non-empty and at most 32 MiB.
            require(
                file.isFile &&
                    file.length() in 1L..33_554_432L &&
                    DashboardStore.jarHashOf(file.readBytes()) == manifest.jarHash,
            ) {
                "Dashboard artifact integrity check failed."
            }
            // The temporary copy is made only after every check passes; with copyFile false, the
            // given file is used and not owned.
            val ownedFile = if (copyFile) {
                Files.createTempFile("ipek-dashboard-", ".jar").toFile().also { file.copyTo(it, overwrite = true) }
            } else {
                file
            }
            // Each artifact gets a fresh PluginClassLoader over its jar URL, with parentLoader as
            // parent.
            val loader = PluginClassLoader(ownedFile.toURI().toURL(), parentLoader)
            return try {
                val type = loader.loadClass(manifest.entryClass)
                // The entry class must be DashboardView or a subtype, which asSubclass below
                // relies on.
                require(DashboardView::class.java.isAssignableFrom(type)) {
                    "Dashboard entry class must extend DashboardView."
                }
                // getDeclaredConstructor throws when no no-argument constructor is declared, and
                // that exception reaches the catch below.
                requireNotNull(type.getDeclaredConstructor()) {
                    "Dashboard entry class needs a no-argument constructor."
                }
                // The loader and, only for copies, the temporary file are handed to the runtime.
                DashboardLoadedRuntime(manifest, type.asSubclass(DashboardView::class.java), loader, ownedFile.takeIf { copyFile }, store)
            } catch (error: Throwable) {
                // On any failure the loader is closed and any temporary copy deleted; cleanup
                // errors are ignored so the original error is rethrown.
                try {
                    loader.close()
                } catch (_: Throwable) {
                }
                if (copyFile) {
                    try {
                        ownedFile.delete()
                    } catch (_: Throwable) {
                    }
                }
                throw error
            }
        }
    }
}
