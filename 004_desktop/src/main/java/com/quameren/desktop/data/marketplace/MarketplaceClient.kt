package com.quameren.desktop.data.marketplace

/**
 * The name the builder's workflow package import and the catalog screens give the catalog client:
 * the verified [CatalogCache] the marketplace module binds.
 */
typealias MarketplaceClient = CatalogCache

/** The file's bytes once their hash verifies; null when the download fails or does not verify. */
suspend fun CatalogCache.download(ref: CatalogFileRef): ByteArray? = fetchVerifiedFile(ref)
