/*
 * Maps an index to the mapper's result for the list item there.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

class IndexedItemMapper<T>(
    private val mapper: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = mapper(items[index])
}
