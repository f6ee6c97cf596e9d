/*
 * Results of CatalogCache.load: a freshly verified index, a verified disk copy, nothing usable, or
 * disabled.
 */
package com.quameren.desktop.data.marketplace

sealed interface CatalogState {
    data class Live(val index: CatalogIndex) : CatalogState
    data class Cached(val index: CatalogIndex) : CatalogState
    data object Unavailable : CatalogState
    data object Disabled : CatalogState
}
