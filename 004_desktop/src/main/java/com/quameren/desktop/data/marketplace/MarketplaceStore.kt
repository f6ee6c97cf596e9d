package com.quameren.desktop.data.marketplace

/**
 * The Marketplace store binding of the marketplace module. No caller reads a member of it; the
 * catalog itself is served by [CatalogCache].
 */
interface MarketplaceStore

/** The one [MarketplaceStore] the app binds. */
class MarketplaceStoreImpl : MarketplaceStore
