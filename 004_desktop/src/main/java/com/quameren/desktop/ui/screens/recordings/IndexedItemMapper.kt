/*
 * Turns an index into the itemContent result for the item at that position in items.
 */
package com.quameren.desktop.ui.screens.recordings

class IndexedItemMapper(
    private val itemContent: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return items.get(index).let { itemContent(index, it) }
    }
}
