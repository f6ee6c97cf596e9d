package com.quameren.desktop.ui.screens.builder.addtocanvas

/**
 * The index is still read first, so an out-of-range index throws instead of returning null.
 */
class ListingKeyLookup<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    // All items share the default (null) content type.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
