package com.quameren.desktop.workerplugins.packages

import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.io.File
import kotlinx.coroutines.sync.withLock

internal suspend fun WorkerPluginPackageManager.runDeletePackage(pluginId: String): Boolean {
    val cleanId = WorkerIdResolver.canonicalPluginId(pluginId)
    val file = packageFileFor(cleanId)
    // The delete and both cleanups run under the write lock so they can't interleave with a
    // package write for the same id.
    val deleted = packageWriteMutex.withLock {
        val existed = file.exists()
        if (existed) file.delete()
        // Drop the extraction cache for this worker; failures are ignored.
        runCatching { runtimeCacheDir.resolve(sanitizeFileName(cleanId)).takeIf(File::exists)?.deleteRecursively() }
        // Remove the provenance record along with the package; failures are ignored.
        runCatching { provenanceStore.remove(cleanId) }
        existed
    }
    // Listeners are signalled only when a package file actually existed; an unknown id returns
    // false without signalling.
    if (deleted) signalLibraryChanged()
    return deleted
}
