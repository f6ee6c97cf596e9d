/*
 * Wraps the plugin catalog repository so a caller can fetch a marketplace listings snapshot with
 * one suspending call.
 */
package com.quameren.desktop.di

import com.quameren.desktop.domain.marketplace.MarketplaceListingsResult
import com.quameren.desktop.domain.catalog.PluginCatalogRepository

private class FetchCatalogSnapshot(
    private val catalogRepository: PluginCatalogRepository,
) {
    suspend fun fetchSnapshot(): MarketplaceListingsResult {
        return catalogRepository.loadSnapshot()
    }
}
