/*
 * Bundles the worker, workflow and project listings with an availability state into a single
 * result value.
 */
package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.domain.projectpackage.MarketplaceProjectListing

data class MarketplaceListingsResult(
    val listings: List<MarketplaceListing>,
    val availability: AvailabilityState,
    val workflowListings: List<MarketplaceWorkflowListing>,
    val projectListings: List<MarketplaceProjectListing>,
)
