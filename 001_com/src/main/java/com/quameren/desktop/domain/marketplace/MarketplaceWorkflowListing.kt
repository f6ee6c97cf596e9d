/*
 * Pairs a workflow catalog entry with its add state and exposes the entry's flowId.
 */
package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry

data class MarketplaceWorkflowListing(
    val entry: CatalogWorkflowEntry,
    val state: AddAvailability,
) {
    val flowId: String get() = entry.flowId
}
