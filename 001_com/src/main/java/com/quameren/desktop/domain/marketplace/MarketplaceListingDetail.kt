/*
 * Pairs an optional catalog listing with its optional source code text.
 */
package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogListing

data class MarketplaceListingDetail(
    val listing: CatalogListing?,
    val sourceCode: String?,
)
