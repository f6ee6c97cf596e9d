/*
 * Turns a marketplace listing into its detail by handing the listing's entry to
 * CatalogStore.loadWorkerDetail.
 */
package com.quameren.desktop.ui.screens.library

import com.quameren.desktop.domain.marketplace.CatalogStore
import com.quameren.desktop.domain.marketplace.MarketplaceListing
import com.quameren.desktop.domain.marketplace.MarketplaceListingDetail

/** Loads a listing's worker entry detail on demand. */
internal class WorkerEntryLambda(
    private val catalogStore: CatalogStore,
) : suspend (MarketplaceListing) -> MarketplaceListingDetail {
    /**
     * Only listing.entry is passed on, and any exception from the store propagates because nothing
     * is caught here.
     */
    override suspend fun invoke(listing: MarketplaceListing): MarketplaceListingDetail =
        catalogStore.loadWorkerDetail(listing.entry)
}
