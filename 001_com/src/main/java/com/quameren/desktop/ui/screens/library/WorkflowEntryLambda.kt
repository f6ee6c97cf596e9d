/*
 * Turns a marketplace workflow listing into its detail by handing the listing's entry to
 * CatalogStore.loadWorkflowDetail.
 */
package com.quameren.desktop.ui.screens.library

import com.quameren.desktop.domain.marketplace.CatalogStore
import com.quameren.desktop.domain.marketplace.MarketplaceWorkflowListing
import com.quameren.desktop.domain.marketplace.MarketplaceWorkflowListingDetail

/** Loads a workflow listing's detail on demand. */
internal class WorkflowEntryLambda(
    private val catalogStore: CatalogStore,
) : suspend (MarketplaceWorkflowListing) -> MarketplaceWorkflowListingDetail {
    /**
     * Only workflow.entry reaches the store, and its result or exception goes straight back to the
     * caller without handling.
     */
    override suspend fun invoke(workflow: MarketplaceWorkflowListing): MarketplaceWorkflowListingDetail =
        catalogStore.loadWorkflowDetail(workflow.entry)
}
