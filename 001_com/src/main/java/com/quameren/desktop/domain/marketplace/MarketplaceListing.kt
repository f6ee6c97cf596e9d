package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogWorkerEntry

// A catalog worker entry with its install state and installed version, if any.
data class MarketplaceListing(
    val entry: CatalogWorkerEntry,
    val state: InstallStatus,
    val installedVersion: Int?
) {
    /**
     * Shortcut so callers can match listings by id without unwrapping entry.
     */
    val pluginId: String get() = entry.pluginId
}
