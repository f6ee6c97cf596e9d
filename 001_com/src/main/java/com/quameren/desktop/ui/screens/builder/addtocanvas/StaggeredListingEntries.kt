/*
 * Draws one workflow listing card per grid index, marking it selected, dragging or installing when
 * its flowId is in the matching set or equals the dragged listing's flowId.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.marketplace.MarketplaceWorkflowListing

class StaggeredListingEntries(
    private val items: List<MarketplaceWorkflowListing>,
    private val selected: Set<String>,
    private val dragging: MarketplaceWorkflowListing?,
    private val installing: Set<String>,
    private val onPrimaryAction: (MarketplaceWorkflowListing) -> Unit,
    private val onSecondaryAction: (MarketplaceWorkflowListing) -> Unit,
) : (@Composable (LazyStaggeredGridItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        // Throws if index is outside items.
        val listing = items[index]
        // No installed flag or picker action is passed here; callbacks capture this listing so
        // handlers receive it directly.
        MarketplaceWorkflowListingCard(
            listing = listing,
            isSelected = listing.flowId in selected,
            isDragging = dragging?.flowId == listing.flowId,
            installing = listing.flowId in installing,
            onPrimaryAction = { onPrimaryAction(listing) },
            onSecondaryAction = { onSecondaryAction(listing) },
        )
    }
}
