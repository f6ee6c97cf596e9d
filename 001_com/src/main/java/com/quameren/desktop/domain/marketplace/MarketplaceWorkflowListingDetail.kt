/*
 * Wraps a workflow catalog listing that may be null.
 */
package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.workflows.CatalogWorkflowListing

data class MarketplaceWorkflowListingDetail(
    val listing: CatalogWorkflowListing?,
)
