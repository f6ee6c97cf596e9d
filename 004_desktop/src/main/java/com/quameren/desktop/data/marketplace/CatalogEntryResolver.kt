package com.quameren.desktop.data.marketplace

/**
 * Picks the file of one version out of a catalog entry, for the marketplace adapters of the
 * project package import and export.
 */
object CatalogEntryResolver {
    /** The worker package file of [version], or null when the entry has no file for it. */
    fun resolveWorkerFile(entry: CatalogWorkerEntry, version: Int): CatalogFileRef? =
        findFileForVersion(entry, version)

    /**
     * The listed version of a project template that [versionId] names: a version number, or the
     * SHA-256 of the package file (matched as [findVersionByHash] does).
     */
    fun resolveProjectVersion(entry: CatalogProjectEntry, versionId: String): CatalogVersionRef? {
        val number = versionId.trim().toIntOrNull()
        if (number != null) {
            entry.versions.firstOrNull { it.version == number }?.let { return it }
            val pkg = entry.files.packageFile ?: return null
            return if (number == entry.latestVersion && number > 0) {
                CatalogVersionRef(version = number, file = pkg, minAppVersion = entry.minAppVersion)
            } else {
                null
            }
        }
        return findVersionByHash(entry, versionId)
    }
}
