/*
 * Keeps prepared publication candidates on disk, one subdirectory each under a folder for a
 * project and database pair. A subdirectory counts as a candidate only when loadCandidate can
 * decode both its manifest and its summary JSON. Finding and pruning rank candidates by the
 * manifest's preparedAt and skip or delete names ending in .tmp.
 */
package com.quameren.desktop.dashboard

import com.quameren.desktop.core.AppPaths
import java.io.File

class PublicationCandidateStore(
    projectId: String,
    databaseId: String,
    baseDir: File = AppPaths.dataDirectory(),
) {
    @JvmField
    val directory = File(File(baseDir, "publication-candidates"), DashboardStore.keyOf("$projectId\u001F$databaseId").take(24))

    fun ensureDirectory(): File {
        directory.mkdirs()
        return directory
    }

    fun findLatestCandidate(): DashboardPublicationCandidate? {
        // Null when the folder is missing or unreadable, since listFiles then returns null.
        return directory.listFiles()
            ?.filter { it.isDirectory && !it.name.endsWith(".tmp") }
            ?.mapNotNull { loadCandidate(it) }
            ?.maxByOrNull { it.manifest.preparedAt }
    }

    /**
     * map runs before all, so every entry is deleted even after one fails; a missing folder counts
     * as success.
     */
    fun clearAll(): Boolean = directory.listFiles()?.map { it.deleteRecursively() }?.all { it } ?: true

    // Removes temporary directories, candidates beyond the newest `keep`, and directories that cannot be loaded.
    fun pruneKeepingNewest(keep: Int) {
        val directories = directory.listFiles()?.filter { it.isDirectory }.orEmpty()
        directories.filter { it.name.endsWith(".tmp") }.forEach { it.deleteRecursively() }
        val candidates = directories
            .filter { !it.name.endsWith(".tmp") }
            .mapNotNull { dir -> loadCandidate(dir)?.let { dir to it.manifest.preparedAt } }
            .sortedByDescending { it.second }
        // keep must not be negative, since drop rejects it; zero deletes every loadable candidate.
        candidates.drop(keep).forEach { (dir, _) -> dir.deleteRecursively() }
        // Removes the non-temporary directories that failed to load.
        directories
            .filter { !it.name.endsWith(".tmp") }
            .filter { candidates.none { pair -> pair.first == it } }
            .forEach { it.deleteRecursively() }
    }

    companion object {
        fun loadCandidate(dir: File): DashboardPublicationCandidate? {
            val manifestFile = File(dir, "publication-manifest.json")
            val summaryFile = File(dir, "candidate-summary.json")
            if (!manifestFile.isFile || !summaryFile.isFile) return null
            return runCatching {
                DashboardPublicationCandidate(
                    directory = dir,
                    manifest = DashboardStore.jsonFormat().decodeFromString(
                        DashboardPublicationManifest.serializer(),
                        manifestFile.readText(Charsets.UTF_8),
                    ),
                    summary = DashboardStore.jsonFormat().decodeFromString(
                        DashboardPublicationSummary.serializer(),
                        summaryFile.readText(Charsets.UTF_8),
                    ),
                )
            }.getOrNull()
        }
    }
}
