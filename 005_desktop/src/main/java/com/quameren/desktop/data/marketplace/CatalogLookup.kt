package com.quameren.desktop.data.marketplace

// Falls back to the catalog's ipek file only when the requested version is the latest one.
fun findFileForVersion(entry: CatalogWorkerEntry, version: Int): CatalogFileRef? {
    // An explicit entry in versions wins over the ipek fallback, even for the latest version.
    entry.versions.firstOrNull { it.version == version }?.file?.let { return it }
    val ipek = entry.files.ipek ?: return null
    // Requiring a positive version keeps a latestVersion of 0 from ever selecting the ipek file.
    return if (version == entry.latestVersion && version > 0) ipek else null
}

// Falls back to the package file, reported as the latest version, when no listed version matches the hash.
fun findVersionByHash(entry: CatalogProjectEntry, sha256: String): CatalogVersionRef? {
    val target = sha256.trim()
    if (target.isEmpty()) return null
    // Case is ignored, so uppercase and lowercase hex digests match.
    entry.versions.firstOrNull { it.file.sha256.equals(target, ignoreCase = true) }?.let { return it }
    val pkg = entry.files.packageFile ?: return null
    return if (entry.latestVersion > 0 && pkg.sha256.equals(target, ignoreCase = true)) {
        CatalogVersionRef(
            version = entry.latestVersion,
            file = pkg,
            minAppVersion = entry.minAppVersion,
        )
    } else {
        null
    }
}
