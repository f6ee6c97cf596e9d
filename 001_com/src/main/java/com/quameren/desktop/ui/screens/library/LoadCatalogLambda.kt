/*
 * Wraps CatalogStore.load as a suspend function of a CoroutineScope, so the caller decides when
 * the marketplace catalog is fetched.
 */
package com.quameren.desktop.ui.screens.library

import com.quameren.desktop.domain.marketplace.CatalogStore
import com.quameren.desktop.domain.marketplace.MarketplaceListingsResult
import kotlinx.coroutines.CoroutineScope

/** Loads the marketplace catalog on demand. */
internal class LoadCatalogLambda(
    private val catalogStore: CatalogStore,
) : suspend (CoroutineScope) -> MarketplaceListingsResult {
    /**
     * The store's result is returned unchanged, with no caching or catching here.
     */
    override suspend fun invoke(scope: CoroutineScope): MarketplaceListingsResult =
        catalogStore.load()
}
