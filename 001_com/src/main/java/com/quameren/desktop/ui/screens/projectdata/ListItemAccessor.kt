package com.quameren.desktop.ui.screens.projectdata

// Applies the mapper to the list item at the given index.
class ListItemAccessor(
    private val mapper: ((Any?) -> Any?)?,
    private val items: List<Any?>?,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // Throws if mapper or items is null, or p1 is out of range.
        return mapper!!.invoke(items!![p1])
    }
}
