package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.CatalogProjectEntry

/**
 * The Marketplace project browse model: a catalog [entry] paired with the
 * [state] of its package.
 */
data class MarketplaceProjectListing(
    val entry: CatalogProjectEntry,
    val state: PackageAvailability,
)
