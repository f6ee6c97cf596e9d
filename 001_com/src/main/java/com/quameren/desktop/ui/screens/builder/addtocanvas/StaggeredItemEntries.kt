/*
 * Draws one marketplace listing card per grid index, deriving its flags from the listing's
 * pluginId matched against the picker map and the selected, dragging and installing state.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.marketplace.MarketplaceListing

class StaggeredItemEntries(
    private val items: List<MarketplaceListing>,
    private val pickers: Map<String, PickerWorker>,
    private val selected: Set<String>,
    private val dragging: MarketplaceListing?,
    private val installing: Set<String>,
    private val onPrimaryAction: (MarketplaceListing) -> Unit,
    private val onSecondaryAction: (MarketplaceListing) -> Unit,
    private val onPickerAction: (PickerWorker) -> Unit,
) : (@Composable (LazyStaggeredGridItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        // Throws if index is outside items.
        val listing = items[index]
        // A picker present for this pluginId marks the card installed; when absent, the picker
        // action does nothing.
        val picker = pickers[listing.pluginId]
        // Each callback captures this listing, so the handler receives the listing clicked rather
        // than an index; a null dragging marks no card.
        MarketplaceListingCard(
            listing = listing,
            isInstalled = picker != null,
            isSelected = listing.pluginId in selected,
            isDragging = dragging?.pluginId == listing.pluginId,
            installing = listing.pluginId in installing,
            onPrimaryAction = { onPrimaryAction(listing) },
            onSecondaryAction = { onSecondaryAction(listing) },
            onPickerAction = { picker?.let { selected -> onPickerAction(selected) } },
        )
    }
}
