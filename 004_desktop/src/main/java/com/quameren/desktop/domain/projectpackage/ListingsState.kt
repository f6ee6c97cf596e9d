package com.quameren.desktop.domain.projectpackage

/**
 * State of a project package's workflow listings.
 */
sealed interface ListingsState {
    /** Listing is turned off; no listing was fetched. */
    data object Disabled : ListingsState

    /** Listings (possibly empty) are available; [live] tells whether they are current. */
    data class Loaded(val listings: List<MarketplaceProjectListing>, val live: Boolean) : ListingsState

    /** Listings could not be obtained. */
    data object Unavailable : ListingsState
}
