package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogWorkerEntry
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.domain.catalog.PluginCatalogRepository

/**
 * The library screen's view of the Marketplace catalog, read through [PluginCatalogRepository].
 * A listing whose detail files cannot be had comes back with empty details.
 */
class CatalogStore(private val repository: PluginCatalogRepository) {
    suspend fun load(): MarketplaceListingsResult = repository.loadSnapshot()

    suspend fun loadWorkerDetail(entry: CatalogWorkerEntry): MarketplaceListingDetail =
        repository.loadListing(entry) ?: MarketplaceListingDetail(listing = null, sourceCode = null)

    suspend fun loadWorkflowDetail(entry: CatalogWorkflowEntry): MarketplaceWorkflowListingDetail =
        repository.loadWorkflow(entry) ?: MarketplaceWorkflowListingDetail(listing = null)
}
