package com.quameren.desktop.ui.screens.builder.components

// Maps an item index to the value the mapper gives for the item at that index.
class IndexedItemMapper<T>(
    private val mapper: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = mapper(items[index])
}
