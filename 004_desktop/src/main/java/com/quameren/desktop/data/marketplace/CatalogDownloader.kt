package com.quameren.desktop.data.marketplace

/** The name the workflow package import gives the catalog client. */
typealias CatalogDownloader = CatalogCache

/** The file's bytes once their hash verifies; null when the download fails or does not verify. */
suspend fun CatalogCache.downloadPackage(ref: CatalogFileRef): ByteArray? = fetchVerifiedFile(ref)
