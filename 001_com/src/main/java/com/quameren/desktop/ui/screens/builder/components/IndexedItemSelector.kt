package com.quameren.desktop.ui.screens.builder.components

// Maps an item index to the value the selector gives for the item at that index.
class IndexedItemSelector<T>(
    private val selector: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * An index outside 0 until items.size throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = selector(items[index])
}
